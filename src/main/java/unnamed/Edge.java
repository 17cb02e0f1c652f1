package unnamed;

/**
 * One crossing of a polygon edge with a screen row, kept in ScanlineFill's per-row lists.
 */
public class Edge {
	/**
	 * The column of the crossing; next links the other crossings of the same row.
	 */
	public int x;
	public Edge next;
}
