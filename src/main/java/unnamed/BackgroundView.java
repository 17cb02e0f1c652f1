package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The scrolling race world: draws its components and the race screen's particles through a camera
 * window given in world pixels.
 */
public class BackgroundView {
	private Vector items = new Vector(40, 10);
	private RaceScreen screen;
	private int viewX, viewY, viewWidth, viewHeight;

	public void attachTo(RaceScreen screen) {
		this.screen = screen;
	}

	/**
	 * A component added later is drawn behind the ones added before it, so the map, added last,
	 * stays at the back.
	 */
	public void add(Component c) {
		items.insertElementAt(c, 0);
	}

	public void scroll(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Draws the window with its top-left corner at sx, sy on the screen.
	 */
	public void drawAt(Graphics g, int sx, int sy) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// Shifts world coordinates so world viewX, viewY lands at sx, sy. Example: viewX 300 and
		// sx 0 give dx -300.
		int dx = sx - viewX;
		int dy = sy - viewY;
		// clipRect narrows the caller's clip rather than replacing it; the original is put back at
		// the end.
		g.clipRect(sx, sy, viewWidth, viewHeight);
		g.translate(dx, dy);
		for (int i = 0; i < items.size(); i++) {
			Component c = (Component) items.elementAt(i);
			if (c.isVisible()) {
				c.paint(g);
			}
		}
		// Particles are drawn last, over every component, in the same world coordinates.
		screen.drawParticles(g);
		g.translate(-dx, -dy);
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
