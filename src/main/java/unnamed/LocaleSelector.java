package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Picks the language: shows the flag of one language of the string file at a time (the flags image
 * holds one flag per language, stacked in file order), up and down change it, fire or the left soft
 * key takes it.
 */
public class LocaleSelector implements Drawable {
	public Arrow prevArrow;
	public Arrow nextArrow;
	private String file;
	private Image flags;
	private AnimatedTileSprite ok;
	private boolean drawsBackground;
	private AppHost owner;
	private int choice;
	private int lastKey;

	public LocaleSelector(String file, Image flags, AnimatedTileSprite ok, boolean drawsBackground) {
		this.file = file;
		this.flags = flags;
		this.ok = ok;
		this.drawsBackground = drawsBackground;
	}

	public void draw(Graphics g) {
		if (drawsBackground) {
			MenuScreen.drawBackground(g);
		}
		// All flags share one height: the image height divided by the language count.
		int flagH = flags.getHeight() / StringTable.keys.length;
		int cx = owner.width >> 1;
		int top = (owner.height - flagH) >> 1;
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// Only one flag shows: the clip covers one flag, and the image is drawn choice flags
		// higher. Example: flagH 20 and choice 2 draw it 40 px above top.
		g.clipRect(cx - (flags.getWidth() >> 1), top, flags.getWidth(), flagH);
		g.drawImage(flags, cx, top - choice * flagH, Graphics.TOP | Graphics.HCENTER);
		g.setClip(clipX, clipY, clipW, clipH);
		g.setColor(ListView.colorHighlight);
		g.setFont(Font.getDefaultFont());
		g.drawString(StringTable.keys[choice], cx, top + flagH + 4, Graphics.TOP | Graphics.HCENTER);
		if (choice > 0) {
			// The upper arrow hangs by its bottom centre above the flag; the lower one hangs by
			// its top centre below the label.
			prevArrow.setOffset(prevArrow.getWidth() >> 1, prevArrow.getHeight());
			prevArrow.setPosition(cx, top - 4);
			prevArrow.paint(g);
		}
		if (choice < StringTable.keys.length - 1) {
			nextArrow.setOffset(nextArrow.getWidth() >> 1, 0);
			nextArrow.setPosition(cx, top + flagH + Font.getDefaultFont().getHeight() + 8);
			nextArrow.paint(g);
		}
		ok.paint(g);
	}

	public void setSelected(int key) {
		// A held key acts once; releasing rearms it.
		if (key == lastKey) {
			return;
		}
		lastKey = key;
		if (key == GameCanvas.UP_PRESSED && choice > 0) {
			choice--;
		}
		if (key == GameCanvas.DOWN_PRESSED && choice < StringTable.keys.length - 1) {
			choice++;
		}
		if (key == GameCanvas.FIRE_PRESSED) {
			confirm();
		}
	}

	public boolean handleEvent(AppHost host) {
		owner = host;
		choice = 0;
		// Starts on the current language, or on the first one when none matches.
		for (int i = 0; i < StringTable.keys.length; i++) {
			if (StringTable.keys[i].equals(StringTable.language)) {
				choice = i;
			}
		}
		lastKey = 0;
		return true;
	}

	/**
	 * Loads and saves the chosen language, then leaves: to the main menu when the picker was the
	 * first screen, else back.
	 */
	public void confirm() {
		String code = StringTable.keys[choice];
		StringTable.loadStrings(file, code);
		owner.putStringSetting("LOCALE", code);
		owner.saveSettings();
		// An empty history means the picker was the first screen, so there is nothing to go back
		// to.
		owner.showScreen(owner.historySize > 0 ? -2 : 0);
	}

	public void update() {
	}

	public void setFocused(boolean focused) {
	}

	public int getSelection() {
		// Without its own background it reports 1, so the host draws the screen below under it.
		return drawsBackground ? 0 : 1;
	}
}
