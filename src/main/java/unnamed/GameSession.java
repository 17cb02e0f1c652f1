package unnamed;

/**
 * One track: its map and markers, and its five best runs. currentEntry is the run shown in the
 * records, pendingEntry the run to race against or watch next, ghost the run the race was built
 * with and entry the run the last finish saved.
 */
public class GameSession {
	public String name;
	public int mode;
	public int skyColor;
	public int width, height;
	public int[] checkpoints;
	public short[] decor;
	public PageCache pageCache = new PageCache("ghe");
	public PageEntry ghost;
	public PageEntry entry;
	public PageEntry currentEntry;
	public PageEntry pendingEntry;
	private int index;
	private byte[] data;

	public GameSession(int index, byte[] data) {
		this.index = index;
		this.data = data;
		// The store slot is the track index, so each track keeps its own records.
		pageCache.setSlot(index);
	}

	/**
	 * The cells, row by row. The race is built right after this call, so the pending run becomes
	 * its ghost here.
	 */
	public byte[] getData() {
		ghost = pendingEntry;
		return data;
	}

	public PageEntry getEntry(int i) {
		return pageCache.get(i);
	}

	/**
	 * Makes sure the records are read before they are shown or added to.
	 */
	public void prepare() {
		pageCache.size();
	}

	/**
	 * Drops the records held in memory, so they are read again from the store.
	 */
	public void reset() {
		pageCache.setSlot(-1);
		pageCache.setSlot(index);
	}

	/**
	 * Ends the race set-up; the map stays in use for restarts.
	 */
	public void finish() {
	}
}
