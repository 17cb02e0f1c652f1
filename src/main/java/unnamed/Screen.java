package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Callbacks a screen gets for painting, key presses and releases, selection, scrolling and size
 * changes.
 */
public interface Screen {

	public void paint(Graphics g);

	public void onKeyPress(int key);

	public void onKeyRelease(int key);

	public void onSelect(int selection);

	public void onScroll(int direction);

	public void onSizeChange(int size);
}
