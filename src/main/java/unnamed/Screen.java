package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Callbacks a screen gets for painting, key presses and releases, soft key presses and releases,
 * and being hidden or shown.
 */
public interface Screen {

	public void paint(Graphics g);

	public void onKeyPress(int key);

	public void onKeyRelease(int key);

	public void onSoftKeyPress(int key);

	public void onSoftKeyRelease(int key);

	public void onVisibilityChange(int visibility);
}
