/*
 * Full-screen canvas that paints the current Screen and then overlays two soft-key labels along
 * the bottom edge. When the platform does not double-buffer, the scene is painted into a static
 * off-screen image, which is then copied to the screen. Keys other than the two soft keys become
 * bitmasks of game actions: presses build up in pressedKeys and releases in releasedKeys until
 * takePressed is polled. The two soft keys go straight to the scene's soft-key callbacks instead.
 * setScene must be called before the first paint or key press, because paint and keyPressed use
 * the scene without checking it.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements GameView
{
    private Screen scene;
    private int pressedKeys;
    private int releasedKeys;
    private boolean useGameActions;

    /**
     * Created only in the constructor and only when the platform is not double-buffered; paint
     * picks its path by whether this is null.
     */
    private static Image buffer;
    private Graphics bufferGraphics;

    /**
     * Shared by every instance and set by each constructor call: left is 5 and right is screen
     * width minus 5, where the right label's right edge goes.
     */
    public static int leftMargin;
    public static int rightMargin;

    public String leftText;
    public String rightText;

    public boolean overlayHidden;
    public int color;
    public static Font font;

    static
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public GameCanvas()
    {
        // Graphics.setColor ignores the top byte, so this draws plain white.
        color = 0xffffffff;

        GameCanvas.leftMargin = 5;
        GameCanvas.rightMargin = getScreenWidth() - 5;

        if (!super.isDoubleBuffered())
        {
            GameCanvas.buffer = Image.createImage(super.getWidth(), super.getHeight());
            bufferGraphics = buffer.getGraphics();
        }
    }

    public void setScene(Screen scene)
    {
        this.scene = scene;
    }

    public final void paint(Graphics g)
    {
        if (GameCanvas.buffer == null)
        {
            g.setClip(0, 0, super.getWidth() + 1, super.getHeight());
            scene.paint(g);
            if (!overlayHidden)
            {
                drawTexts(g);
            }
        }
        else
        {
            // Only the scene goes into the buffer; the labels are drawn straight onto the screen
            // on top of the copied image.
            scene.paint(bufferGraphics);
            g.drawImage(GameCanvas.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            if (!overlayHidden)
            {
                drawTexts(g);
            }
        }
    }

    public void drawTexts(Graphics g)
    {
        g.setColor(color);
        g.setFont(font);
        if (leftText != null)
        {
            // Both labels sit on a baseline 3 pixels above the bottom edge.
            g.drawString(leftText, GameCanvas.leftMargin, super.getHeight() - 3, Graphics.LEFT | Graphics.BASELINE);
        }
        if (rightText != null)
        {
            g.drawString(rightText, GameCanvas.rightMargin, super.getHeight() - 3, Graphics.RIGHT | Graphics.BASELINE);
        }
    }

    /**
     * Returns every action pressed since the last poll, then clears only the bits that were
     * released, so a held key keeps reporting. Example: FIRE is pressed and released before the
     * poll; both masks hold 256 (1 << FIRE), the call returns 256 and leaves pressedKeys at 0, so
     * a short tap is still seen exactly once.
     */
    public final int takePressed()
    {
        int key = pressedKeys;
        pressedKeys &= ~releasedKeys;
        releasedKeys = 0;
        return key;
    }

    public final void refresh()
    {
        super.repaint();
        super.serviceRepaints();
    }

    // Возвращает маску игровых действий (1 << action); цифровые клавиши дают и диагонали
    public final int getGameAction(int keyCode)
    {
        // With game actions on, the keypad digits act as a direction pad with diagonals, e.g.
        // KEY_NUM1 gives UP|LEFT = 2|4 = 6. Code -10 maps to no bits, and -5 works like NUM5. Any
        // other key falls back to the platform mapping, where a key with no action yields 1 << 0 =
        // 1.
        if (useGameActions)
        {
            switch (keyCode)
            {
                case -10:
                    return 0;
                case -5:
                case Canvas.KEY_NUM5:
                    return 1 << FIRE;
                case Canvas.KEY_POUND:
                    return 1 << GAME_C;
                case Canvas.KEY_STAR:
                    return 1 << GAME_A;
                case Canvas.KEY_NUM0:
                    return 1 << GAME_B;
                case Canvas.KEY_NUM1:
                    return 1 << UP | 1 << LEFT;
                case Canvas.KEY_NUM2:
                    return 1 << UP;
                case Canvas.KEY_NUM3:
                    return 1 << UP | 1 << RIGHT;
                case Canvas.KEY_NUM4:
                    return 1 << LEFT;
                case Canvas.KEY_NUM6:
                    return 1 << RIGHT;
                case Canvas.KEY_NUM7:
                    return 1 << DOWN | 1 << LEFT;
                case Canvas.KEY_NUM8:
                    return 1 << DOWN;
                case Canvas.KEY_NUM9:
                    return 1 << DOWN | 1 << RIGHT;
                default:
                    return 1 << super.getGameAction(keyCode);
            }
        }
        return 1 << super.getGameAction(keyCode);
    }

    public void keyPressed(int keyCode)
    {
        switch (keyCode)
        {
            // Soft keys go to onSoftKeyPress with the two fixed codes instead of setting action
            // bits.
            case -7:
                scene.onSoftKeyPress(61441);
                break;
            case -6:
                scene.onSoftKeyPress(61440);
                break;
            default:
                try
                {
                    // The platform lookup can throw IllegalArgumentException for an invalid code;
                    // it is swallowed so the scene still gets onKeyPress.
                    pressedKeys |= getGameAction(keyCode);
                }
                catch (IllegalArgumentException ignored)
                {
                }

                scene.onKeyPress(keyCode);
                break;
        }
    }

    public void keyReleased(int keyCode)
    {
        if (this.scene == null)
        {
            return;
        }

        switch (keyCode)
        {
            case -7:
                scene.onSoftKeyRelease(61441);
                break;
            case -6:
                scene.onSoftKeyRelease(61440);
                break;
            default:
                try
                {
                    // A release only marks the bit; takePressed clears it from pressedKeys at the
                    // next poll.
                    releasedKeys |= getGameAction(keyCode);
                }
                catch (IllegalArgumentException ignored)
                {
                }

                scene.onKeyRelease(keyCode);
                break;
        }
    }

    public void hideNotify()
    {
        if (scene != null)
        {
            // The scene receives 1 when the canvas is hidden and 2 when it is shown again.
            scene.onVisibilityChange(1);
        }
    }

    public void showNotify()
    {
        if (scene != null)
        {
            scene.onVisibilityChange(2);
        }
    }

    public Canvas getCanvas()
    {
        return this;
    }

    public void reset()
    {
        // Drops any buffered input so the next takePressed returns nothing stale.
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public void setUseGameActions(boolean flag)
    {
        this.useGameActions = flag;
    }

    public int getScreenWidth()
    {
        return super.getWidth();
    }

    public int getScreenHeight()
    {
        return super.getHeight();
    }

    public int getLineHeight()
    {
        // Each text line is the small font's height plus 4 pixels of spacing.
        return font.getHeight() + 4;
    }

    public void setLeftText(String text)
    {
        this.leftText = text;
    }

    public void setRightText(String text)
    {
        this.rightText = text;
    }

    public void setOverlayHidden(boolean overlayHidden)
    {
        this.overlayHidden = overlayHidden;
    }
}
