package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Edits the player name stored with new records (setting "HSLAST"): up and down change the letter
 * under the cursor, left and right move the cursor, fire or the right soft key finish. The name is
 * saved when the screen is left.
 */
public class HeaderItem implements Drawable {
	private static final String LETTERS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final int MAX_LENGTH = 10;
	private int highlightColor;
	private int color;
	private AppHost owner;
	private StringBuffer name;
	private int cursor;
	private int lastKey;

	public HeaderItem(int highlightColor, int color) {
		this.highlightColor = highlightColor;
		this.color = color;
	}

	public boolean handleEvent(AppHost host) {
		owner = host;
		String saved = host.getStringSetting("HSLAST");
		name = new StringBuffer(saved != null ? saved : StringTable.getString(69));
		cursor = 0;
		lastKey = 0;
		return true;
	}

	public void setSelected(int key) {
		// The pressed state arrives on every step. Acting only on a change makes a held key act
		// once; releasing rearms it.
		if (key == lastKey) {
			return;
		}
		lastKey = key;
		if (key == GameCanvas.UP_PRESSED || key == GameCanvas.DOWN_PRESSED) {
			// Wraps at both ends. A character not in LETTERS counts as index -1.
			int letter = LETTERS.indexOf(name.charAt(cursor)) + (key == GameCanvas.UP_PRESSED ? 1 : -1);
			name.setCharAt(cursor, LETTERS.charAt((letter + LETTERS.length()) % LETTERS.length()));
		}
		if (key == GameCanvas.LEFT_PRESSED && cursor > 0) {
			cursor--;
		}
		if (key == GameCanvas.RIGHT_PRESSED && cursor < MAX_LENGTH - 1) {
			// Moving past the end appends a space, so the cursor always sits on a character; the
			// name never passes MAX_LENGTH.
			if (++cursor == name.length()) {
				name.append(' ');
			}
		}
		if (key == GameCanvas.FIRE_PRESSED) {
			// Going back pops this screen, which calls update and saves the name.
			owner.showScreen(-2);
		}
	}

	public void draw(Graphics g) {
		MenuScreen.drawBackground(g);
		Font font = ListView.fontItem;
		g.setFont(font);
		g.setColor(highlightColor);
		int y = owner.height / 3;
		g.drawString(StringTable.getString(68), owner.width >> 1, y, Graphics.HCENTER | Graphics.BOTTOM);
		int cell = font.charWidth('W') + 2;
		// Every character gets a cell as wide as 'W' plus 2, so the name does not shift as letters
		// change.
		int x = (owner.width - cell * name.length()) >> 1;
		y += font.getHeight();
		for (int i = 0; i < name.length(); i++) {
			g.setColor(i == cursor ? highlightColor : color);
			g.drawChar(name.charAt(i), x + cell * i + (cell >> 1), y, Graphics.HCENTER | Graphics.TOP);
			if (i == cursor) {
				g.drawLine(x + cell * i, y + font.getHeight(), x + cell * i + cell - 2, y + font.getHeight());
			}
		}
	}

	/**
	 * Saves the name, trimmed; an empty name keeps the one saved before.
	 */
	public void update() {
		String text = name.toString().trim();
		if (text.length() > 0) {
			owner.putStringSetting("HSLAST", text);
			owner.saveSettings();
		}
	}

	public void setFocused(boolean focused) {
	}

	public int getSelection() {
		return 0;
	}
}
