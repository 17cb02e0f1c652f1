/*
 * Callback that receives an id and its new on or off state.
 */
package unnamed;

public interface ToggleListener {
	public void onToggle(int id, boolean enabled);

}
