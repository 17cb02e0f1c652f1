package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas. It paints the scene through its own back buffer when the platform does not
 * double-buffer, then draws the captions on top.
 */
public class GameCanvas extends FullCanvas implements GameView
{
    private Screen scene;
    private int pressedKeys;
    private int releasedKeys;
    private boolean useGameActions;

    private static Image buffer;
    private Graphics bufferGraphics;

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
        color = 0xffffffff;

        GameCanvas.leftMargin = 5;
        // Right margin is measured from the screen width at construction.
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
            // The clip is set one pixel wider than the screen before painting directly.
            g.setClip(0, 0, super.getWidth() + 1, super.getHeight());
            scene.paint(g);
            if (!overlayHidden)
            {
                drawTexts(g);
            }
        }
        else
        {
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
        if (rightText != null)
        {
            g.drawString(rightText, GameCanvas.leftMargin, super.getHeight() - 3, Graphics.LEFT | Graphics.BASELINE);
        }
        if (leftText != null)
        {
            g.drawString(leftText, GameCanvas.rightMargin, super.getHeight() - 3, Graphics.RIGHT | Graphics.BASELINE);
        }
    }

    public final int takePressed()
    {
        int key = pressedKeys;
        // Keeps bits still held and drops ones released since the last poll, so a quick tap is
        // still reported once.
        pressedKeys &= -1 ^ releasedKeys;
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
        if (useGameActions)
        {
            switch (keyCode)
            {
                case -10:
                    return 0;
                case -5:
                case Canvas.KEY_NUM5:
                    return 256;
                case Canvas.KEY_POUND:
                    return 2048;
                case Canvas.KEY_STAR:
                    return 512;
                case Canvas.KEY_NUM0:
                    return 1024;
                case Canvas.KEY_NUM1:
                    return 6;
                case Canvas.KEY_NUM2:
                    return 2;
                case Canvas.KEY_NUM3:
                    return 34;
                case Canvas.KEY_NUM4:
                    return 4;
                case Canvas.KEY_NUM6:
                    return 32;
                case Canvas.KEY_NUM7:
                    return 68;
                case Canvas.KEY_NUM8:
                    return 64;
                case Canvas.KEY_NUM9:
                    return 96;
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
            // Soft keys go to onSelect with the two fixed codes instead of setting action bits.
            case -7:
                scene.onSelect(61441);
                break;
            case -6:
                scene.onSelect(61440);
                break;
            default:
                try
                {
                    int gameAction = getGameAction(keyCode);
                    pressedKeys |= gameAction;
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
                scene.onScroll(61441);
                break;
            case -6:
                scene.onScroll(61440);
                break;
            default:
                try
                {
                    int gameAction = getGameAction(keyCode);
                    releasedKeys |= gameAction;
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
            // 1 means hidden and 2 means shown.
            scene.onSizeChange(1);
        }
    }

    public void showNotify()
    {
        if (scene != null)
        {
            scene.onSizeChange(2);
        }
    }

    public Canvas getCanvas()
    {
        return this;
    }

    public void reset()
    {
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
        return font.getHeight() + 4;
    }

    public void setLeftText(String text)
    {
        this.rightText = text;
    }

    public void setRightText(String text)
    {
        this.leftText = text;
    }

    public void setOverlayHidden(boolean overlayHidden)
    {
        this.overlayHidden = overlayHidden;
    }
}
