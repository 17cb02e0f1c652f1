package unnamed;

/**
 * A recorded value and the tick from which it holds.
 */
public class TimelineEntry {
	/**
	 * Counted in ticks, unlike PageEntry.time, which is in ms.
	 */
	public int time;
	public int value;

	public TimelineEntry(int time, int value) {
		this.time = time;
		this.value = value;
	}
}
