/*
 * Plays whole runs on the first track and checks what the saved records do: finishing stores one
 * and unlocks track 1, a ghost race and a replay ride the record, and deleting, resetting and
 * delete-all shrink or empty the list. The tests go in name order against one game, each relying
 * on the records and screen the one before left. records() counts the current track's saved runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saved runs on the first track: records, ghosts, replays, deleting and resetting, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {

	static int records() {
		return GameData.instance.getSession().pageCache.size();
	}

	static Racer racer(int i) {
		return (Racer) RaceTest.field(new Game().race(), "racers", i);
	}

	/**
	 * From the results, back to the main menu.
	 */
	static void leaveResults(Game game) {
		// SELECT on the results opens screen 14, whose entry 1 returns to the main menu.
		game.press(Game.SELECT);
		game.waitScreen(14);
		game.choose(1);
		game.waitScreen(0);
	}

	@Test
	public void aFinishingSavesTheRunAndUnlocksTheNextTrack() throws Exception {
		Game.play(Finish.class);
	}

	public static class Finish implements Runnable {
		public void run() {
			Game game = new Game().atMainMenu();
			assertFalse(game.host.isUnlocked(1));
			game.startRace();
			game.rideToFinish(4);
			String results = ((InfoPanel) game.screen(4)).bodyText;
			// The results text holds the run's time and, as the newly unlocked track, the label of
			// track 1.
			assertTrue(results.indexOf(GameData.formatTime((int) racer(0).raceTime)) > 0);
			assertTrue(results.indexOf(GameData.instance.getLabel(1)) > 0);
			leaveResults(game);
			assertEquals(1, records());
			PageEntry run = GameData.instance.getSession().getEntry(0);
			assertEquals("PLAYER", run.name);
			assertEquals(racer(0).raceTime, run.time);
			assertTrue(game.host.isUnlocked(1));
			assertTrue(game.host.isStageCleared(0));
			assertTrue(((ListView) game.screen(0)).isItemEnabled(1));
		}
	}

	@Test
	public void bAGhostRaceFromThePlayMenuRidesBesideTheRecord() throws Exception {
		Game.play(GhostRace.class);
	}

	public static class GhostRace implements Runnable {
		public void run() {
			Game game = new Game();
			game.choose(0);
			game.waitScreen(13);
			// Play-menu entry 1 lists the records on screen 7; each row is the name, '|' and the
			// formatted time, as PageEntry.getLabel builds it.
			game.choose(1);
			game.waitScreen(7);
			assertEquals("PLAYER|" + GameData.formatTime(GameData.instance.getSession().getEntry(0).time),
					((SwitchItem) game.screen(7)).getItemText(0));
			game.choose(0);
			game.waitScreen(28);
			game.press(Game.FIRE);
			game.startLoadedRace();
			// Both the player and the ghost riding the record are ready, and finishing adds a
			// second record.
			assertTrue(racer(0).ready);
			assertTrue(racer(1).ready);
			game.rideToFinish(4);
			leaveResults(game);
			assertEquals(2, records());
		}
	}

	@Test
	public void cAReplayRidesTheRecordedRunToTheFinish() throws Exception {
		Game.play(Replay.class);
	}

	public static class Replay implements Runnable {
		public void run() {
			Game game = new Game();
			// Records list 10, then the first record's menu 22, whose entry 1 replays it: only
			// racer 1, the recorded run, is ready, and on screen 25 its time equals the stored
			// one.
			game.choose(1);
			game.waitScreen(10);
			game.choose(0);
			game.waitScreen(22);
			game.choose(1);
			game.waitScreen(28);
			game.press(Game.FIRE);
			game.startLoadedRace();
			assertFalse(racer(0).ready);
			assertTrue(racer(1).ready);
			game.waitScreen(25);
			assertEquals(GameData.instance.getSession().getEntry(0).time, racer(1).raceTime);
			game.choose(1);
			game.waitScreen(0);
		}
	}

	@Test
	public void dDeletingARecordAsksFirst() throws Exception {
		Game.play(Delete.class);
	}

	public static class Delete implements Runnable {
		public void run() {
			Game game = new Game();
			game.choose(1);
			game.waitScreen(10);
			game.choose(1);
			game.waitScreen(22);
			// Entry 2 asks on screen 20; entry 1 cancels and keeps both records, and entry 0
			// deletes the chosen second record and returns to the list.
			game.choose(2);
			game.waitScreen(20);
			game.choose(1);
			game.waitScreen(22);
			assertEquals(2, records());
			game.choose(2);
			game.waitScreen(20);
			game.choose(0);
			game.waitScreen(10);
			assertEquals(1, records());
			game.press(Game.BACK);
			game.waitScreen(0);
		}
	}

	@Test
	public void eResetProgressDeletesTheRecordsAndLocksTheTracks() throws Exception {
		Game.play(Reset.class);
	}

	public static class Reset implements Runnable {
		public void run() {
			Game game = new Game();
			game.choose(2);
			game.waitScreen(1);
			// Options entry 4 asks on screen 27; confirming deletes the records, zeroes saved
			// setting 3, where the cheat mask is kept, and locks track 1 again.
			game.choose(4);
			game.waitScreen(27);
			game.choose(0);
			game.waitScreen(1);
			game.press(Game.BACK);
			game.waitScreen(0);
			assertEquals(0, records());
			assertEquals(0, MenuTest.savedLevel(3));
			assertFalse(game.host.isUnlocked(1));
			assertFalse(((ListView) game.screen(0)).isItemEnabled(1));
		}
	}

	@Test
	public void fDeleteAllEmptiesTheList() throws Exception {
		Game.play(DeleteAll.class);
	}

	public static class DeleteAll implements Runnable {
		public void run() {
			Game game = new Game();
			// A fresh finish gives the list a record to delete; list entry 5 asks on screen 21,
			// and entry 0 empties the list and returns to the main menu.
			game.startRace();
			game.rideToFinish(4);
			leaveResults(game);
			game.choose(1);
			game.waitScreen(10);
			game.choose(5);
			game.waitScreen(21);
			game.choose(0);
			game.waitScreen(0);
			assertEquals(0, records());
		}
	}

	@Test
	public void gARowTooNarrowForTheNameShowsDotsForIt() throws Exception {
		Game.play(NarrowRow.class);
	}

	public static class NarrowRow implements Runnable {
		public void run() {
			Font font = Font.getDefaultFont();
			// The row is only as wide as the time plus the padding on both sides, so no room is
			// left for the name and leftPart becomes "...".
			int width = font.stringWidth("0:10.50") + 2 * TruncatedLabel.padding;
			TruncatedLabel label = new TruncatedLabel("PLAYER|0:10.50", 0, font, width, 0);
			assertEquals("...", RaceTest.field(label, "leftPart"));
		}
	}

	@Test
	public void hARunAddedToATrackWithNoStoreStaysCounted() throws Exception {
		Game.play(FirstRun.class);
	}

	public static class FirstRun implements Runnable {
		public void run() {
			// A cache for a name with no record store starts empty and still counts an inserted
			// run.
			PageCache cache = new PageCache("test");
			assertEquals(0, cache.size());
			assertTrue(cache.insert(new PageEntry()));
			assertEquals(1, cache.size());
		}
	}
}
