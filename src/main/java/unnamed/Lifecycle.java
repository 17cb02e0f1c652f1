package unnamed;

/**
 * The application that owns the host; exit ends it.
 */
public interface Lifecycle {
	/**
	 * Called on the loop thread when the host applies a -1 request.
	 */
	public void exit();
}
