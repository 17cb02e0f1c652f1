package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite that steps through its frames by itself, one step every delay paints, backwards when
 * reversed. A delay of 100 is slow enough to look still.
 */
public class Arrow extends AnimatedTileSprite {
	private int delay;
	private int count;
	private boolean reversed;

	public Arrow(Image img, int tileWidth, int tileHeight) {
		this(img, tileWidth, tileHeight, 100);
	}

	public Arrow(Image img, int tileWidth, int tileHeight, int delay) {
		super(img, tileWidth, tileHeight);
		this.delay = delay;
	}

	public void setSpin(int delay) {
		this.delay = delay;
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	public void paint(Graphics g) {
		// Paused keeps both the count and the frame. A delay of 1 or less steps the frame on every
		// paint.
		if (!paused && ++count >= delay) {
			count = 0;
			if (reversed)
				previousFrame();
			else
				nextFrame();
		}
		paintFrame(g);
	}
}
