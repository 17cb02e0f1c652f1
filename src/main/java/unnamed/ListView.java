/*
 * An abstract menu list for a canvas: subclasses supply each row's text and what activating a row
 * does, and may override isItemEnabled and adjust. handleEvent must run before drawing, since it
 * stores the host, works out the view height, creates the row labels and lays out the header, list
 * bounds and whether the list scrolls. setFocused picks the starting row and starts an opening
 * slide. setSelected turns key codes into moves, activation or adjustment. select starts a closing
 * slide, and when that slide ends, draw hands control to the host's showScreen with the pending
 * screen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class ListView implements Drawable {

	public abstract String getItemText(int idx);

	public abstract void activate(int idx);

	// list meta data
	public int titleId;
	/**
	 * Defaults to StringTable.nullIndex, so no subtitle is drawn or laid out unless this or
	 * subtitle is set.
	 */
	public int subtitleId = StringTable.nullIndex;
	public String title;
	public String subtitle;
	/**
	 * Set to -1 briefly by setFocused, and left there when no row is enabled, which makes
	 * setSelected skip fire, left and right.
	 */
	public int selected;
	public boolean transparent;
	public int itemCount;
	/**
	 * Pixel offset of the list content, eased toward the selected row in draw and clamped to
	 * 0..scrollHeight.
	 */
	private int scrollPos;
	private boolean scrolling;

	// geometry
	public int rowHeight;
	public int top;
	public int headerHeight;
	private int listHeight;
	private int contentHeight;
	public int listTop;
	public int listBottom;
	/**
	 * Half the visible list height, subtracted in draw so the selected row is centred in the list
	 * area.
	 */
	private int scrollPad;

	// list data
	public Component[] items;

	// colors, fonts and display state
	public static int colorHighlight = 0xffff00;
	public static int colorNormal = 0x999900;
	public static int colorDisabled = 0x555555;
	public static Font fontTitle;
	public static Font fontItem;
	public static Font fontSubtitle;
	public int lastKey;
	public Image background;
	public boolean hidden;
	public Component overlay;

	// animation parameters
	public static boolean animate = true;
	public static int animationSteps = 7;
	public int animationFrame;
	/**
	 * -1 while closing before showing pendingScreen, 1 while opening after focus, 0 when no slide
	 * has run.
	 */
	public int animationDirection;
	public int clipLeft;
	public int clipRight;
	public int margin = 10;
	public int pendingScreen;

	// layout options
	public int extraHeight = 0;
	public int defaultIndex = -1;
	/**
	 * Added to every row's y in handleEvent and subtracted again when draw computes the scroll
	 * target.
	 */
	public static int scrollOffset = 0;
	public static int lineSpacing = 1;
	private int viewHeight;
	public AppHost owner;

	public ListView(int titleId, int itemCount, boolean transparent) {
		if (fontTitle == null)
			fontTitle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);

		if (fontItem == null)
			fontItem = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);

		if (fontSubtitle == null)
			fontSubtitle = Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_BOLD, Font.SIZE_SMALL);

		// Every vertical layout value is derived from this row height.
		rowHeight = fontItem.getHeight();

		this.itemCount = itemCount;
		this.titleId = titleId;
		this.transparent = transparent;
	}

	/**
	 * Without animation the host shows the screen at once; with animation the screen is stored and
	 * the closing slide starts, and draw shows it after the last frame.
	 */
	public void select(int selection) {
		// block if we are animating
		if (animate) {
			// Ignored while the close animation is running, so a second selection cannot override
			// pendingScreen.
			if (animationFrame > 0 || animationDirection < 0)
				return;
		}

		// clear any messages on the screen
		owner.view.setLeftText(null);
		owner.view.setRightText(null);
		if (animate) {
			pendingScreen = selection;
			animationFrame = animationSteps;
			animationDirection = -1;
		} else
			owner.showScreen(selection);
	}

	// set the highlight, normal and disabled colors
	public static void setColors(int highlight, int normal, int disabled) {
		colorHighlight = highlight;
		colorNormal = normal;
		colorDisabled = disabled;
	}

	public void updateHeight(int height) {
		// Reserves one HUD line of the host view, for example 320 - 20 = 300.
		height -= owner.view.getLineHeight();
		viewHeight = height;
	}

	// activate the selected item
	public void activateSelected() {
		// block if we are animating
		if (animate) {
			if (animationFrame > 0 || animationDirection < 0)
				return;
		}

		activate(selected);
	}

	// decrement or increment the item at index
	public void adjust(int idx, int direction) {

	}

	// override to disable items
	public boolean isItemEnabled(int index) {
		return true;
	}

	public final int getItemCount() {
		return itemCount;
	}

	// draw, supports optional background and animation
	public void draw(Graphics g) {
		// An opaque list first clears the clip area to black.
		if (!transparent) {
			g.setColor(0x000000);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		}

		if (background != null)
			g.drawImage(background, owner.width >> 1, owner.height >> 1,
				Graphics.VCENTER | Graphics.HCENTER);

		if (hidden)
			return;

		if (overlay != null)
			overlay.paint(g);

		// The closing slide has run past frame 0, so the pending screen is shown instead of
		// drawing the list.
		if (animate && animationFrame < 0 && animationDirection < 0) {
			owner.showScreen(pendingScreen);
			return;
		}

		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		int screenWidth = owner.width;

		// handle sliding animation
		if (!animate || animationFrame < 0 || animationDirection == 0) {
			clipLeft = margin;
			clipRight = screenWidth - margin;
		} else {
			int center = screenWidth >> 1;

			// Half-width gained per frame, in 10-bit fixed point. With width 240, margin 10 and 7
			// steps: center 120, (110 << 10) / 7 = 16091. Frame 7 while closing gives (7 * 16091)
			// >> 10 = 109, so the clip is 11..229, and frame 0 gives 120..120, which draws
			// nothing.
			int maxWidth = ((center - margin) << 10) / animationSteps;

			if (animationDirection < 0) {
				clipLeft = center - ((animationFrame * maxWidth) >> 10);
				clipRight = center + ((animationFrame * maxWidth) >> 10);
			} else {
				clipLeft = center - (((animationSteps - animationFrame) * maxWidth) >> 10);
				clipRight = center + (((animationSteps - animationFrame) * maxWidth) >> 10);
			}

			g.setClip(clipLeft, 0, Math.max(0, clipRight - clipLeft),
					owner.height);
			// One frame per draw call; once the count goes negative, the full-width branch above
			// is used again.
			animationFrame--;
		}

		// draw normal if animation allows
		if (clipLeft < clipRight) {
			// draw the top/bottom lines
			g.setColor(colorNormal);
			g.drawLine(margin, listTop - 1, screenWidth - margin, listTop - 1);
			g.drawLine(margin, listBottom + 1, screenWidth - margin,
					listBottom + 1);

			// draw the title and subtitle if any
			if (titleId != StringTable.nullIndex || title != null) {
				String theTitle = (title != null) ? title : StringTable
						.getString(titleId);

				Font f = fontTitle;
				// A title within 5 px of the screen width falls back to fontItem.
				if (f.stringWidth(theTitle) >= screenWidth - 5) {
					f = fontItem;
				}

				g.setFont(f);

				int anchor = Graphics.HCENTER | Graphics.TOP;
				int titleY = top;
				g.setColor(colorHighlight);
				g.drawString(theTitle, screenWidth >> 1, titleY, anchor);

				if (subtitleId != StringTable.nullIndex || subtitle != null) {
					g.setColor(colorNormal);
					g.setFont(fontSubtitle);
					// The subtitle sits one title-font line (times lineSpacing) plus 1 px below
					// the title top.
					int subY = titleY + (fontTitle.getHeight() * lineSpacing) + 1;
					if (subtitle == null)
						g.drawString(StringTable.getString(subtitleId),
								screenWidth >> 1, subY, anchor);

					else
						g.drawString(subtitle, screenWidth >> 1, subY, anchor);
				}
			}

			int scrollerY = 0;
			for (int i = 0; i < itemCount; i++) {
				// handleEvent creates every row as a TruncatedLabel, so the cast holds for lists
				// laid out there.
				TruncatedLabel label = (TruncatedLabel) items[i];
				int theColor = colorNormal;

				if (!isItemEnabled(i))
					theColor = colorDisabled;

				if (i == selected) {
					label.setText(getItemText(i), colorHighlight, fontItem,
							Graphics.HCENTER | Graphics.TOP);

					// Scroll target that puts the selected row's centre mid-list. A row at y 100
					// with rowHeight 20 and scrollPad 60 gives 100 + 10 - 60 = 50.
					scrollerY = label.getY() - scrollOffset
							+ (rowHeight >> 1) - scrollPad;

				} else {
					label.setText(getItemText(i), theColor, fontItem,
							Graphics.HCENTER | Graphics.TOP);
				}

			}

			if (scrolling) {
				// Easing: a quarter of the distance when more than 4 px away, else 1 px. A gap of
				// 40 moves 10; a gap of 3 moves 1.
				int delta = scrollerY - scrollPos;
				if (Math.abs(delta) > 4)
					delta = delta / 4;
				else {
					if (delta < 0)
						delta = -1;

					if (delta > 0)
						delta = 1;
				}

				scrollPos += delta;
				int viewportHeight = contentHeight - (scrollPad << 1);
				// Maximum scroll, rounded down to whole rows. contentHeight 210 and listHeight 120
				// give 210 - 120 = 90, then 90 - 10 = 80.
				int scrollHeight = viewportHeight - (viewportHeight % rowHeight);
				scrollPos = Math.max(0, Math.min(scrollHeight, scrollPos));

				g.setColor(colorNormal);
				// draw up indicator
				if (scrollPos > 0) {
					int dir = -1;
					int currentY = listTop - 2;
					int iterations = 3;
					int width = 3;
					int center = owner.width >> 1;
					for (int i = 0; i < iterations; i++) {
						g.drawLine(center - width, currentY, center + width,
								currentY);
						width--;
						currentY += dir;
					}
				}

				// draw down indicator
				if (scrollPos < scrollHeight) {
					// The same arrow points down below the list while content remains beneath.
					int dir = 1;
					int currentY = listBottom + 2;
					int iterations = 3;
					int width = 3;
					int center = owner.width >> 1;
					for (int i = 0; i < iterations; i++) {
						g.drawLine(center - width, currentY, center + width,
								currentY);
						width--;
						currentY += dir;
					}

				}
			}

			// translate clip and offset
			g.clipRect(0, listTop, screenWidth, listHeight);

			// Cancels any existing translation, then moves row y 0 to listTop minus the scroll
			// offset, so rows scroll inside the clip set above.
			int xt = -g.getTranslateX();
			int yt = listTop - g.getTranslateY() - scrollPos;
			g.translate(xt, yt);

			for (int i = 0; i < itemCount; i++) {
				items[i].paint(g);
			}

			// undo translate
			g.translate(-xt, -yt);
		}
		// Restores the clip saved on entry, which the slide and the list clip had narrowed.
		g.setClip(x, y, w, h);

	}

	/**
	 * Steps by delta, clamped to 0..itemCount-1, until it reaches an enabled row. If the end is
	 * reached first, the old selection is restored. With rows 0..4, selected 2, and rows 3 and 4
	 * disabled, delta 1 tries 3, then 4, then stops at the end and keeps 2.
	 */
	public void moveSelection(int delta) {
		int oldSelection = selected;
		int itemCount = getItemCount();
		int max = itemCount - 1;
		do {
			selected = Math.min(Math.max(0, selected + delta), max);
			if (isItemEnabled(selected))
				return;
		} while ((selected != 0 || delta >= 0)
				&& (selected != max || delta <= 0));
		selected = oldSelection;
	}

	public void setSelected(int key) {
		if (animate) {
			if (animationFrame > 0)
				return;
		}

		// A repeat of the last key code is ignored, so a held key acts once; setFocused resets
		// lastKey to 0.
		if (lastKey == key)
			return;

		lastKey = key;

		if (key == GameCanvas.UP_PRESSED)
			moveSelection(-1);

		if (key == GameCanvas.DOWN_PRESSED)
			moveSelection(1);

		if (selected >= 0) {
			if (key == GameCanvas.FIRE_PRESSED) {
				if (isItemEnabled(selected))
					activate(selected);
			}

			if (key == GameCanvas.LEFT_PRESSED)
				adjust(selected, -1);

			if (key == GameCanvas.RIGHT_PRESSED)
				adjust(selected, 1);
		}
	}

	// attach to the host and lay out the list
	public boolean handleEvent(AppHost host) {
		owner = host;
		if (viewHeight == 0)
			updateHeight(owner.height);

		if (items == null) {
			items = new Component[itemCount];
			for (int i = 0; i < itemCount; i++) {
				items[i] = new TruncatedLabel("", colorNormal, fontItem,
						host.width, Graphics.HCENTER | Graphics.TOP);
			}
		}

		// do layout
		contentHeight = itemCount * rowHeight;
		// Half a row of padding below the rows, so 5 rows of 20 give 110.
		contentHeight += rowHeight >> 1;
		int totalHeight = contentHeight;
		headerHeight = 0;
		int hudHeight = host.view.getLineHeight();

		if (titleId != StringTable.nullIndex || title != null) {
			// Header is a title row, a quarter row, extraHeight and half a HUD line; a subtitle
			// adds its font height plus 3.
			headerHeight = rowHeight + (rowHeight >> 2) + extraHeight
					+ (hudHeight >> 1);

			if (subtitleId != StringTable.nullIndex || subtitle != null) {
				headerHeight += fontSubtitle.getHeight() + 3;
			}

			totalHeight += headerHeight;
		}

		// always allocate for half a row of scrolling
		totalHeight += rowHeight >> 1;

		// let the list stand on its own
		if (totalHeight < viewHeight) {
			// The list fits, so it is centred vertically. With viewHeight 300, total 200 and HUD
			// 20: (300 - 200 + 10) >> 1 = 55.
			top = ((viewHeight - totalHeight + (hudHeight >> 1)) >> 1);
			listTop = top + headerHeight;
			listBottom = listTop + contentHeight;
			listHeight = listBottom - listTop;
			scrolling = false;
		} else {
			top = 0;
			// The list does not fit, so it runs from under the header to half a row above the
			// bottom and is trimmed to whole rows. With header 45, HUD 20, viewHeight 300 and row
			// 20: top 35, height 255 trimmed to 240, bottom 275.
			listTop = headerHeight - (hudHeight >> 1);
			listBottom = viewHeight - (rowHeight >> 1);
			listHeight = listBottom - listTop;
			listHeight -= listHeight % rowHeight;
			listBottom = listTop + listHeight;
			scrolling = true;
		}
		scrollPad = listHeight >> 1;

		// A list that does not scroll gets a quarter-row inset; rows are centred horizontally, one
		// rowHeight apart.
		int currentY = (scrolling) ? 0 : (rowHeight >> 2);
		currentY += scrollOffset;
		int currentX = host.width >> 1;

		for (int i = 0; i < itemCount; i++) {
			items[i].setPosition(currentX, currentY);
			currentY += rowHeight;
		}

		return true;
	}

	public void update() {

	}

	// hide or show the list, select the default or first enabled item
	public void setFocused(boolean focused) {
		// Losing focus only hides the list. Gaining focus resets the scroll, takes defaultIndex if
		// it is enabled or else the first enabled row, clears lastKey and starts the opening
		// slide.
		hidden = !focused;
		if (focused) {
			scrollPos = 0;

			if (defaultIndex > -1 && isItemEnabled(defaultIndex))
				selected = defaultIndex;
			else {
				selected = -1;
				// From -1, a step of +1 tries row 0 first.
				moveSelection(1);
			}

			lastKey = 0;

			if (animate) {
				animationDirection = 1;
				animationFrame = animationSteps;
			}
		}
	}

	public int getSelection() {
		// Returns 1 for a transparent list and 0 for an opaque one.
		return (transparent) ? 1 : 0;
	}

}
