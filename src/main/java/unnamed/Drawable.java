/*
 * Contract for menu elements that draw themselves, hold a selected index, handle host events and
 * take focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable
{
    void draw(Graphics context);
    void setSelected(int index);
    boolean handleEvent(AppHost aHost);
    void update();
    void setFocused(boolean inFocus);
    int getSelection();
}
