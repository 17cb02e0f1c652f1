package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race bars: the boost meter in the band along the top edge and the race time in the band
 * along the bottom edge. RaceScreen uses the top band's height as the offset of the world view.
 */
public class Hud extends Component {
	public Image topBand;
	public Image bottomBand;
	public boolean showInfo;
	private NumberField[] fields = new NumberField[3];
	private int boost;
	private int shownBoost;

	public Hud(int width, int height) {
		this.width = width;
		this.height = height;
		topBand = ResourceLoader.loadImage("boost");
		bottomBand = ResourceLoader.loadImage("hud");
		Image digits = ResourceLoader.loadImage("digits");
		for (int i = 0; i < 3; i++) {
			fields[i] = new NumberField(digits, 2, true);
		}
	}

	/**
	 * Slots 0, 1 and 2 are the minutes, seconds and hundredths of the race time.
	 */
	public void setValue(int value, int slot) {
		fields[slot].setValue(value);
	}

	/**
	 * Sets the boost meter, 0 to 1000. The bar grows or shrinks there over a few frames, or at once
	 * when now is set.
	 */
	public void setBoost(int boost, boolean now) {
		this.boost = boost;
		if (now) {
			shownBoost = boost;
		}
	}

	/**
	 * Clears the bar and the time at once, without easing.
	 */
	public void refresh() {
		setBoost(0, true);
		for (int i = 0; i < 3; i++) {
			fields[i].setValue(0);
		}
	}

	public void drawAt(Graphics g, int x, int y) {
		g.drawImage(topBand, x, y, Graphics.TOP | Graphics.LEFT);
		int gap = boost - shownBoost;
		// Moves a quarter of the gap per paint and snaps once within 8. Example: gap 1000 moves
		// 250; gap 8 snaps.
		shownBoost += Math.abs(gap) > 8 ? gap >> 2 : gap;
		g.setColor(0xFFC600);
		// The bar sits 4 px inside the top band on every side.
		g.fillRect(x + 4, y + 4, (width - 8) * shownBoost / 1000, topBand.getHeight() - 8);

		int bandY = y + height - bottomBand.getHeight();
		g.drawImage(bottomBand, x, bandY, Graphics.TOP | Graphics.LEFT);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Each field is taken as twice getWidth wide. Three fields and two separators are centred
		// across the band.
		int pairWidth = fields[0].getWidth() << 1;
		int sepWidth = font.charWidth(':') + 2;
		int fx = x + ((width - 3 * pairWidth - 2 * sepWidth) >> 1);
		int fy = bandY + ((bottomBand.getHeight() - fields[0].getHeight()) >> 1);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < 3; i++) {
			fields[i].setPosition(fx, fy);
			fields[i].paintFrame(g);
			fx += pairWidth;
			if (i < 2) {
				// ':' follows the minutes and '.' the seconds, on the digits' bottom line.
				g.drawChar(i == 0 ? ':' : '.', fx + (sepWidth >> 1), fy + fields[0].getHeight(),
						Graphics.BASELINE | Graphics.HCENTER);
				fx += sepWidth;
			}
		}
	}
}
