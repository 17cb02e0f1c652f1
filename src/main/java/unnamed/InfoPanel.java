/*
 * Shows a titled block of word-wrapped text that scrolls when it is taller than its bounds.
 * setBounds must come first, because wrapping uses width and layout uses height and y. handleEvent
 * then binds the owner, loads the text from StringTable or from bodyText, anchors the arrows and
 * allocates the shared highlight row buffer. setText splits the text with wrapLine and calls
 * layout, which either centres the content vertically or sets up a scroll window between the two
 * arrows. Each draw eases a fixed-point scroll offset toward the target that setSelected moves one
 * line per key press, then paints clipped lines and any arrows needed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class InfoPanel implements Drawable
{
    public AppHost owner;
    public Font   titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public Font   bodyFont  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public int    highlightColor;
    public int    x, y;
    public int    width, height;
    /**
     * One line height in 1/1024 px units (lineHeight << 10), so a key press scrolls exactly one
     * line.
     */
    private int   scrollStep;
    /**
     * Current scroll in 1/1024 px. It is 0 at the top and grows negative as the text moves up, and
     * draw moves it toward scrollTarget.
     */
    private int   scrollOffset;
    /**
     * Requested scroll in the same units. setSelected shifts it and draw clamps it to the valid
     * range.
     */
    private int   scrollTarget;
    public boolean scrolling;
    public boolean transparent;
    public boolean centeredX;
    /**
     * Static, so it is shared by every panel.
     */
    public static int lineGap = 2;
    private Vector lines;
    /**
     * Y of the title. When the text is not scrolled, the title and body block are centred below
     * this point.
     */
    private int textTop;
    private int totalHeight;
    /**
     * Top of the first body line and of the clip area.
     */
    private int contentTop;
    /**
     * Height of the visible body area. It is the full text height when the text fits, otherwise it
     * is trimmed to whole lines.
     */
    private int viewHeight;
    private int titleHeight;
    private int lineHeight;
    private boolean fitsOnScreen;
    /**
     * Widest wrapped line plus 10. It is only measured when highlightColor is nonzero at the time
     * setText runs.
     */
    private int maxLineWidth;
    public AnimatedTileSprite upArrow;
    public AnimatedTileSprite downArrow;
    public static int textColor = 0xFFffc600;
    public int   scrollFrames;
    public String bodyText;
    public int    titleId;
    public int    textId;
    public String customTitle;
    private static int titleColor = 0xFFffffee;
    /**
     * Static buffer holding two pixel rows at the width of the first host to call handleEvent.
     * Every panel shares it.
     */
    public static int[] rowBuffer;
    /**
     * Multiplies only the title height. Body lines always use the font height.
     */
    public static int lineScale = 1;
    
    public InfoPanel(int titleId, int textId, boolean centerText, boolean transparent)
    {
        this.textId = textId;
        this.titleId        = titleId;
        this.transparent = transparent;
        this.centeredX = centerText;
        lines = new Vector(20);
    } 

    public void setBounds(int left, int top, int w, int h)
    {
        this.x = left;
        this.y = top;
        this.width = w;
        this.height = h;
    }

    private final boolean hasTitle()
    {
        return (titleId != StringTable.nullIndex || customTitle != null);
    }
    
    private final void layout()
    {
        titleHeight = titleFont.getHeight() * lineScale;
        
        lineHeight = bodyFont.getHeight();

        scrollStep = lineHeight << 10;

        // Offset of the body below textTop. It is zero without a title, otherwise the title height
        // plus one gap.
        int contentStart = 0;
        if (hasTitle())
        {
            contentStart += titleHeight + lineGap;
        }

        totalHeight = lineHeight * lines.size();

        int full = contentStart + totalHeight;
        if (full <= height)
        {
            fitsOnScreen = true;
            // Centres the block. Example: height 100, a 20 px title plus a 2 px gap, and 4 lines
            // of 15 px give a full height of 82, so pad is 9 and contentTop is y + 31.
            int pad = (height - full) >> 1;
            textTop = pad + y;
            contentTop = textTop + contentStart;
            viewHeight = totalHeight;
        }
        else
        {
            fitsOnScreen = false;
            textTop = y;
            // Leaves room above the body for the up arrow, which is anchored by its bottom and so
            // ends at the content top.
            contentTop = textTop + contentStart + upArrow.getHeight() + lineGap;
            // Reserves one down-arrow height and one gap for each of the two arrows. Only
            // downArrow's height is used for both.
            viewHeight = height - contentStart - downArrow.getHeight() * 2 - lineGap * 2;
            // Trimmed to whole lines. Example: no title, 100-2*8-2*2 = 80 with 15 px lines gives 75.
            viewHeight = viewHeight - (viewHeight % lineHeight);
        }
        // Any new text starts at the top.
        scrollOffset  = 0;
        scrollTarget  = scrollOffset;
    }

    public void draw(Graphics g)
    {
        if (hasTitle())
        {
            String title = titleId != StringTable.nullIndex ? StringTable.getString(titleId) : customTitle;
            g.setColor(titleColor);
            g.setFont(titleFont);
            // The title is centred on the owner's width, not on x.
            g.drawString(title, owner.width >> 1, textTop, Graphics.HCENTER | Graphics.TOP);
        }
        if (lines == null) { return; }
        boolean showUp   = false;
        boolean showDown = false;
        int count = lines.size();
        if (!fitsOnScreen)
        {
            showUp   = true;
            showDown = true;
            // A target of zero or more means the top is reached, so the up arrow is hidden.
            if (scrollTarget >= 0)
            {
                scrollTarget = 0;
                showUp       = false;
            }
            // Most negative offset, where the last line ends at the bottom of the view. Example: a
            // 75 px view with 150 px of text gives -75 << 10 = -76800.
            int minScroll = ((viewHeight - totalHeight) << 10);
            if (scrollTarget <= minScroll)
            {
                scrollTarget = minScroll;
                showDown     = false;
            }
            scrollTarget = Math.max(minScroll, Math.min(0, scrollTarget));
        
            int delta = scrollTarget - scrollOffset;

            // Covers half the remaining gap each frame, then single 1/1024 steps once within 2
            // units, so the offset lands exactly on the target. Example: a gap of -15360 moves
            // -7680, then -3840, and so on.
            if (Math.abs(delta) > 2)
            {
                delta = delta / 2;
            }
            else
            {
                if (delta < 0) {delta = -1;}
                if (delta > 0) {delta = 1;}
            }
            scrollOffset = scrollOffset + delta;
        }

        // Rounds to the nearest pixel by adding half a unit (512) before the shift.
        int scrollY = (scrollOffset + 512) >> 10;
        int align = (centeredX ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP;

        int tx = centeredX ? owner.width >> 1 : x;
        int ty;

        if (highlightColor != 0)
        {
            g.setColor(highlightColor);
            int sy = contentTop;
            int ey = contentTop + viewHeight;
            
            // The band is centred on the owner's width, matching centred text, and spans the
            // widest line measured in setText.
            int lx = ((owner.width - maxLineWidth) >> 1);
            int ex = lx + maxLineWidth;

            // Keeps the RGB and forces alpha to 0x80 so the band is half transparent. This
            // rewrites the field, so later frames reuse the same value.
            highlightColor = highlightColor & 0x00ffffff;
            highlightColor = highlightColor | 0x80000000;
            
            int len = rowBuffer.length;
            for (int i = 0; i < len; i++)
            {
                rowBuffer[i] = highlightColor;
            }
            // The buffer holds two rows of host width, so the scan length is half its length and
            // each drawRGB call fills a 2 px strip. That is why the loop steps by 2.
            int rowLen = len >> 1;

            for (int y = sy; y < ey; y += 2)
            {
                g.drawRGB(rowBuffer, 0, rowLen, lx, y, ex - lx, 2, true);
            }
        }
        // Clips body lines so that partly scrolled text cannot overdraw the title or the arrows.
        g.setClip(0, contentTop, owner.width, viewHeight);
        g.setFont(bodyFont);
        g.setColor(textColor);
        ty = contentTop;
        for (int i = 0; i < count; i++)
        {
            int ly = ty + scrollY;
            // Only lines whose top falls inside the view are drawn. A line whose top is just above
            // the view is skipped even if its lower part would be visible.
            if (ly >= contentTop && ly < contentTop + viewHeight)
            {
                String line = (String)lines.elementAt(i);
                if (line != null)
                {
                    g.drawString(line, tx, ly, align);
                }
            }
            ty += lineHeight;
        }
        // Restores a clip covering the whole owner for anything drawn after the panel.
        g.setClip(0, 0, owner.width, owner.height);

        if (showUp)
        {
            upArrow.setPosition(owner.width >> 1, contentTop - lineGap);
            upArrow.paint(g);
        }
        if (showDown)
        {
            downArrow.setPosition(owner.width >> 1, contentTop + viewHeight + lineGap);
            downArrow.paint(g);
        }
                
    }

    /**
     * Keys are compared for equality, so combined bits match nothing. Up or down moves one line
     * and then ignores further keys for 3 calls. Fire closes the panel.
     */
    public void setSelected(int key)
    {
        if (!scrolling)
        {
            if (key == GameCanvas.UP_PRESSED)
            {
                // Up moves the target toward 0, which shows earlier lines. draw clamps any
                // overshoot.
                scrollTarget = scrollTarget + scrollStep;
                scrolling = true;
            }
            if (key == GameCanvas.DOWN_PRESSED)
            {
                scrollTarget = scrollTarget - scrollStep;
                scrolling = true;
            }
            if (key == GameCanvas.FIRE_PRESSED)
            {
                // Closes the panel by passing -2 to the owner.
                owner.showScreen(-2);
                scrolling = false;
            	return;
            }
        	if (scrolling)
        	{
        		scrollFrames = 4;
        	}
        }
        // A key value of 0 (no key) ends the lock at once, so releasing and pressing again scrolls
        // without waiting out the count.
        if (key == 0 || --scrollFrames <= 0)
        {
            scrolling = false;
        }
    }

    /**
     * A textId text takes priority over bodyText. The up arrow is anchored by its bottom
     * center and the down arrow by its top center.
     */
    public boolean handleEvent(AppHost host)
    {
        owner = host;
        if (textId != StringTable.nullIndex)
        {
            // Each call reloads and rewraps the text, so changes to setBounds take effect here.
            setText(StringTable.getString(textId));
        }
        else
        {
            setText(bodyText);
        }

        if (upArrow != null)
        {
            upArrow.setOffset(upArrow.getWidth() >> 1, upArrow.getHeight());
        }
        if (downArrow != null)
        {
            downArrow.setOffset(downArrow.getWidth() >> 1, 0);
        }
        if (rowBuffer == null)
        {
            // Allocated once, so a later host with a wider screen keeps the first buffer.
            rowBuffer = new int[host.width << 1]; 
        }
        return true;
    }

    public void update()
    {
        // Empties the wrapped lines without running layout again, so draw shows only the title
        // until setText runs.
        lines.removeAllElements();
    }
    
    public void setFocused(boolean focus)
    {
    }

    public int getSelection()
    {
        // Reports 1 for a transparent panel and 0 otherwise.
        return (transparent ? 1 : 0);
    }
    
    /**
     * Returns the index where the next line starts, or -1 once end has reached the text length.
     * Words are runs of characters above the space character. The loop grows the line one word at
     * a time while it still fits maxWidth, and it stops at a newline or at the end of the text.
     */
    private final int wrapLine(int end, String line, Font font, int maxWidth)
    {
        int lastDelimiter = end;
        int lineStart = end;
        final int lineEnd = line.length();

        char delimiter;

        if (end >= lineEnd)
        {
            return -1;
        }

        do
        {
            while (end < lineEnd  && line.charAt(end) > ' ') //words
            {
                ++end;
            }
            // When the character after a delimiter is '!', '?' or ':', the scan skips both
            // characters, so punctuation set off by a space stays on the same line as the
            // preceding word.
            if (end < lineEnd - 1)
            {
                delimiter = line.charAt(end + 1);
                if (delimiter == '!' || delimiter == '?' || delimiter == ':')
                {
                    end+=2;
                    continue;
                }
            }

            int width = font.stringWidth(line.substring(lineStart, end));
            // A single word wider than maxWidth is cut character by character until it fits, and
            // the line breaks there.
            if (lastDelimiter == lineStart && width > maxWidth) //long string without linebreaks
            {
                do
                {
                    end--;
                } while (font.stringWidth(line.substring(lineStart, end)) > maxWidth);
                lastDelimiter = end;
                break;
            }
            
            if (width <= maxWidth)
            {
                lastDelimiter = end;
            }
            if (width > maxWidth || end >= lineEnd || line.charAt(end) == '\n')
            {
                break;
            }
            ++end;
            
        }
        while (true);
        
        if (lastDelimiter >= lineEnd)
        {
            return lastDelimiter;
        }
        // Steps past the delimiter that ended the line. Example: with "ab cd" and room only for
        // "ab", lastDelimiter is 2 and the next line starts at 3.
        return lastDelimiter + 1;
    }

    public final void setText(String line)
    {
        lines.removeAllElements();
        if (line == null)
        {
            return;
        }
        int offset = 0;
        maxLineWidth = 0;
        int lineWidth;
        while (offset >= 0)
        {
            // Wraps to the panel width, so setBounds must run first.
            final int linebreak = wrapLine(offset, line, bodyFont, width);
            if (linebreak >= 0)
            {
                // Trimming removes the leading and trailing spaces left around a break.
                String text = line.substring(offset, linebreak).trim();
                if (highlightColor != 0)
                {
                    lineWidth = bodyFont.stringWidth(text);
                    if (lineWidth > maxLineWidth)
                    {
                        maxLineWidth = lineWidth;
                    }
                }
                lines.addElement(text);
                offset = linebreak;
            }
            else
            {
                break;
            }
        }
        maxLineWidth += 10;
        layout();
    }
}
