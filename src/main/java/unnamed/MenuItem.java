package unnamed;

/**
 * A menu: each entry shows a string and opens a screen (or one of the host's special ids) when
 * chosen. Entries can be disabled.
 */
public class MenuItem extends ListView {
	public int[] itemIds;
	public int[] targets;
	public boolean[] enabled;

	public MenuItem(int titleId, int count, boolean transparent) {
		super(titleId, count, transparent);
		itemIds = new int[count];
		targets = new int[count];
		enabled = new boolean[count];
		// Every entry starts enabled.
		for (int i = 0; i < count; i++) {
			enabled[i] = true;
		}
	}

	public void setEntry(int slot, int textId, int target) {
		itemIds[slot] = textId;
		targets[slot] = target;
	}

	public String getItemText(int idx) {
		// Looked up on every call, so a language change shows at once.
		return StringTable.getString(itemIds[idx]);
	}

	public void activate(int idx) {
		select(targets[idx]);
	}

	public boolean isItemEnabled(int index) {
		return enabled[index];
	}
}
