/*
 * A settings menu whose rows are the visible SettingItems of a Settings model, each shown as its
 * label followed by a value. The row count is fixed at construction from the visible list's size.
 * Left and right call adjust, which changes the level through the model and tells the owner when
 * it really changed. Fire flips a toggle or opens a link's screen through select. Losing focus
 * saves the model.
 */
package unnamed;

import java.util.Vector;

public class OptionRow extends ListView {
	private int onLabel;
	private int offLabel;
	private StringBuffer textBuffer;
	private Settings model;
	private Vector visibleItems;

	public OptionRow(int titleId, Settings settings, int onLabelId,
			int offLabelId, boolean transparent) {
		super(titleId, settings.getVisibleItems().size(), transparent);
		visibleItems = settings.getVisibleItems();
		model = settings;
		textBuffer = new StringBuffer(50);
		onLabel = onLabelId;
		offLabel = offLabelId;
	}

	private SettingItem getItem(int idx) {
		return (SettingItem) visibleItems.elementAt(idx);
	}

	public String getItemText(int idx) {
		SettingItem item = getItem(idx);
		int type = item.type;

		// The same buffer is reused for every row, so it is emptied first.
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(StringTable.getString(item.labelId));

		// add the value string
		switch (type) {
		case Settings.VALUE_LEVEL_INDEX:
			textBuffer.append(':').append(' ').append(item.level);
			break;
		case Settings.VALUE_TOGGLE:
			textBuffer.append(':').append(' ');
			// Any non-zero level shows the on label.
			if (item.level != 0)
				textBuffer.append(StringTable.getString(onLabel));
			else
				textBuffer.append(StringTable.getString(offLabel));
			break;
		case Settings.VALUE_LEVEL_ZERO_PERCENT:
			textBuffer.append(':').append(' ');
			// Level 0 shows the off label; other levels show as a percentage, such as "Volume:
			// 40%".
			if (item.level == 0)
				textBuffer.append(StringTable.getString(offLabel));
			else {
				textBuffer.append(item.level);
				textBuffer.append('%');
			}
			break;
		}
		return textBuffer.toString();
	}

	public boolean isItemEnabled(int idx) {
		return getItem(idx).enabled;
	}

	// activate the item depending type
	public void activate(int idx) {
		SettingItem item = getItem(idx);
		int type = item.type;
		if (type == Settings.VALUE_TOGGLE) {
			// Flips the toggle: level 0 goes to 1, and any other level goes to 0 through adjust
			// with -1.
			if (item.level == 0)
				adjust(idx, 1);
			else
				adjust(idx, -1);
		}
		// For a link the level is the screen it opens.
		if (type == Settings.LINK)
			select(item.level);
	}

	// adjust the item
	public void adjust(int idx, int direction) {
		// Ignores indexes past the visible rows.
		if (idx >= visibleItems.size())
			return;

		boolean changed = false;
		SettingItem item = getItem(idx);
		switch (item.type) {
		case Settings.VALUE_TOGGLE:
			changed = model.setLevel(item, (direction > 0) ? 1 : 0);
			break;
		case Settings.VALUE_LEVEL_INDEX:
		case Settings.VALUE_LEVEL_ZERO_PERCENT:
			changed = model.adjustLevel(item, direction);
			break;

		}
		// setLevel clamps first, so the owner hears only about real changes, by item id.
		if (changed)
			owner.onSettingChanged(item.id);

	}

	public void setFocused(boolean focused) {
		super.setFocused(focused);
		// save them to disk
		if (!focused)
			model.save();
	}

}
