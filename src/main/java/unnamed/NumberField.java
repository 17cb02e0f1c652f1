/*
 * Sprite that shows a non-negative number as a row of digit tiles cut from one image, divided into
 * 11 equal frames. setValue splits the number into decimal digits once. paintFrame then draws them
 * from the most significant digit, stepping right by the tile width, and afterwards puts the
 * sprite back at its original position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NumberField extends AnimatedTileSprite
{
    private boolean showLeadingZeros;
    private int value;
    private int digits;
    private int[] digitValues;

    private static final int[] powersOfTen =
    {
        1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000
    };

    public NumberField(Image image, int digits, boolean showLeadingZeros)
    {
        // Frame 0 is a blank tile and frames 1 to 10 are the digits 0 to 9, which is why
        // paintFrame adds 1.
        super(image, image.getWidth() / 11, image.getHeight());
        this.showLeadingZeros = showLeadingZeros;
        this.digits = digits;
        digitValues = new int[digits];
    }

    public void setValue(int value)
    {
        this.value = value;
        // Clamps only the displayed digits, to the largest number that fits (3 digits and 1234
        // shows 999); getValue still returns 1234. powersOfTen has 9 entries, so digits can be at
        // most 8.
        value = Math.min(NumberField.powersOfTen[digits] - 1, value);
        for (int i = digits - 1; i >= 0; i--)
        {
            int val = value / NumberField.powersOfTen[i];
            value -= val * NumberField.powersOfTen[i];
            digitValues[i] = val;
        }
    }

    public final int getValue()
    {
        return value;
    }

    public void paintFrame(Graphics g)
    {
        int x = getX();
        int y = getY();
        int xPos = x;
        boolean showZeros = showLeadingZeros;

        for (int i = digits - 1; i >= 0; i--)
        {
            int idx = digitValues[i];
            // Leading zeros use the blank frame until the first non-zero digit; with 3 digits, 42
            // draws blank, 4, 2. A value of 0 without leading zeros draws only blanks.
            if (idx > 0 || showZeros)
            {
                showZeros = true;
                idx += 1;
            }
            super.setFrame(idx);
            super.paintFrame(g);
            xPos += super.tileWidth;
            super.setPosition(xPos, y);
        }

        super.setPosition(x, y);
    }
}
