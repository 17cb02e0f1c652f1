/*
 * Surface seen by the game: scene hookup, forced repaint, polled key masks, screen size and the
 * soft-key label overlay.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public interface GameView
{
    void setScene(Screen scene);
    void refresh();
    int takePressed();
    Canvas getCanvas();
    int getScreenWidth();
    int getScreenHeight();
    void reset();
    void setUseGameActions(boolean flag);

    int getLineHeight();
    void setLeftText(String text);
    void setRightText(String text);
    void setOverlayHidden(boolean hidden);
}
