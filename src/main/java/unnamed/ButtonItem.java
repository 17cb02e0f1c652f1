package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * The panel before a race: the track name, the run raced against or watched, if any, and how to
 * start. Fire starts the race, as the left soft key does.
 */
public class ButtonItem extends InfoPanel {

	public ButtonItem() {
		super(StringTable.nullIndex, StringTable.nullIndex, true, true);
	}

	public boolean handleEvent(AppHost host) {
		GameSession session = GameData.instance.getSession();
		// Filled in on every open, since the track and the pending run can change between visits.
		customTitle = session.name;
		StringBuffer text = new StringBuffer();
		PageEntry run = session.pendingEntry;
		if (run != null) {
			text.append(StringTable.getString(RaceScreen.demoMode ? 39 : 26)).append(": ")
					.append(run.name).append(' ').append(GameData.formatTime(run.time)).append("\n\n");
		}
		bodyText = text.append(StringTable.getString(22)).toString();
		return super.handleEvent(host);
	}

	public void setSelected(int key) {
		if (key == GameCanvas.FIRE_PRESSED) {
			// Fire goes to the host as key code 61440, the code the left soft key sends.
			owner.onKeyAction(61440);
		} else {
			super.setSelected(key);
		}
	}
}
