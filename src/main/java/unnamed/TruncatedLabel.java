/*
 * Label component that draws its text at x,y with its anchor. If the text contains '|' after its
 * first character, the part before it is drawn from the left padding and the part after it is
 * right-aligned at width minus padding, ignoring x and the anchor. When both parts do not fit, the
 * left part is shortened with "..." until they do. Splitting is recomputed only when the text
 * changes, but colour, font and anchor are updated on every setText.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TruncatedLabel extends Component
{
    public String text;
    public int color;
    public Font font;
    public int anchor;

    /**
     * The row width used to place the right part and to limit the left part.
     */
    public int width;

    // Строка разделена символом '|' на левую и правую части
    private boolean split;

    // Отступ частей текста от краёв
    public static int padding = 5;

    // Левая и правая отрисовываемые части
    private String leftPart;
    private String rightPart;

    public TruncatedLabel(String text, int color, Font font, int width, int anchor)
    {
        this.width = width;
        setText(text, color, font, anchor);
    }

    public void setText(String text, int color, Font font, int anchor)
    {
        this.color = color;
        this.font = font;
        this.anchor = anchor;

        if (text != null)
        {
            // The same text skips re-splitting, so a new font with unchanged text keeps the
            // earlier truncation.
            if (this.text == null || !text.equals(this.text))
            {
                // Разделить строку
                int separatorIndex = text.indexOf('|');
                // A '|' at position 0 does not split; the whole text, bar included, is drawn as
                // one string.
                if (separatorIndex > 0)
                {
                    leftPart = text.substring(0, separatorIndex);
                    rightPart = text.substring(separatorIndex + 1, text.length());

                    // Посчитать ширину строк
                    int leftWidth = font.stringWidth(leftPart);
                    int rightWidth = font.stringWidth(rightPart);

                    // Если левая часть не помещается - обрезать её и добавить "..."
                    int lineWidth = width - rightWidth - 2 * padding;
                    if (leftWidth > lineWidth)
                    {
                        int dotsWidth = font.stringWidth("...");
                        // Drops one character per pass until the text plus "..." is narrower than
                        // the space left, or no text is left.
                        while (separatorIndex > 0 && font.stringWidth(leftPart) + dotsWidth >= lineWidth)
                        {
                            separatorIndex--;
                            leftPart = text.substring(0, separatorIndex);
                        }
                        leftPart += "...";
                    }
                    split = true;
                }
                else
                {
                    split = false;
                }
            }
        }

        this.text = text;
        contentWidth = 0;
        // The content size is measured on the full text, bar included, not on the truncated parts.
        contentHeight = font.getHeight();
        if (this.text != null)
        {
            contentWidth = font.stringWidth(this.text);
        }
    }

    public final void paint(Graphics g)
    {
        // The caller's colour is put back afterwards, and the font is reset to the default rather
        // than to the one it had before.
        int colorBak = g.getColor();
        g.setColor(color);
        g.setFont(font);

        if (text == null)
        {
            return;
        }

        if (split)
        {
            g.drawString(leftPart, padding, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(rightPart, width - padding, y, Graphics.RIGHT | Graphics.TOP);
        }
        else
        {
            g.drawString(text, x, y, anchor);
        }

        g.setFont(Font.getDefaultFont());
        g.setColor(colorBak);
    }
}
