package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything drawn: a top-left position, a size, a visibility flag that views honour and a
 * paused flag that stops animations.
 */
public abstract class Component {
	public int x, y;
	public int width, height;
	public int boundsRight, boundsBottom;
	public int contentWidth, contentHeight;
	public boolean paused;
	private boolean visible = true;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getDrawX() {
		return x;
	}

	public int getDrawY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setCenter(int cx, int cy) {
		// Uses the current width and height, so set the size first. Example: width 20 centred at
		// 50 gives x 40.
		x = cx - (width >> 1);
		y = cy - (height >> 1);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void paint(Graphics g) {
	}
}
