package unnamed;

/**
 * The results after a race: time, rank among the track's records, score, and what the run cleared
 * and unlocked.
 */
public class RaceEventSink extends InfoPanel {

	public RaceEventSink() {
		super(StringTable.nullIndex, StringTable.nullIndex, true, true);
	}

	/**
	 * rank is the place among the records, from 1, or 0 when the run did not make the list.
	 * oldFlags and newFlags are the progress bits before and after the run.
	 */
	public void notifyFinish(MenuScreen host, int rank, GameSession session, int time,
			boolean cleared, int oldFlags, int newFlags, Racer racer) {
		customTitle = session.name;
		StringBuffer text = new StringBuffer();
		text.append(StringTable.getString(52)).append(' ').append(GameData.formatTime(time));
		// A rank of 0 leaves out the rank line.
		if (rank > 0) {
			text.append('\n').append(StringTable.getString(53)).append(' ').append(rank);
		}
		text.append('\n').append(StringTable.getString(65)).append(' ').append(racer.score);
		if (cleared) {
			text.append("\n\n").append(StringTable.getString(66));
		}
		GameData data = GameData.instance;
		// Only tracks that newFlags unlock and oldFlags did not are listed, so tracks already open
		// before the run are not shown again.
		for (int t = 0; t < data.getCount(); t++) {
			if (host.isUnlockedIn(t, newFlags) && !host.isUnlockedIn(t, oldFlags)) {
				text.append('\n').append(StringTable.getString(67)).append(' ').append(data.getLabel(t));
			}
		}
		bodyText = text.toString();
	}
}
