/*
 * Drives the main menu, track choice, options, about screen, a scrolling panel and the exit prompt
 * by key presses, checking which screen comes up and what state and saved settings change. The
 * methods run in name order against the one game that Game.play starts, and each starts from the
 * screen the one before left. zExit ends the MIDlet, so it has to sort last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus as a player uses them, one game for the whole class, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@Test
	public void aEveryEntryOpensItsScreenAndBackReturns() throws Exception {
		Game.play(Entries.class);
	}

	public static class Entries implements Runnable {
		public void run() {
			Game game = new Game().atMainMenu();
			// Main-menu entries 0, 2, 3 and 4 open screens 13, 1, 6 and 18; entry 1 stays disabled
			// while the track has no records.
			int[] entries = { 0, 2, 3, 4 };
			int[] screens = { 13, 1, 6, 18 };
			for (int i = 0; i < entries.length; i++) {
				game.choose(entries[i]);
				game.waitScreen(screens[i]);
				game.press(Game.BACK);
				game.waitScreen(0);
			}
			assertFalse("no records yet", ((ListView) game.screen(0)).isItemEnabled(1));
			// The race screen has not been in the history yet, so returnTo(2) gives false and the
			// main menu stays on top.
			assertFalse("not in the history", game.host.returnTo(2));
			assertSame(game.screen(0), game.host.current);
		}
	}

	@Test
	public void bLeftAndRightChangeTheTrackAndALockedOneSaysWhatToFinish() throws Exception {
		Game.play(LockedTrack.class);
	}

	public static class LockedTrack implements Runnable {
		public void run() {
			Game game = new Game().atMainMenu();
			// RIGHT moves to track 1, which is locked at first, so choosing Play shows panel 24,
			// whose text names track 0.
			game.press(Game.RIGHT);
			assertEquals(1, GameData.instance.getCurrent());
			game.choose(0);
			game.waitScreen(24);
			InfoPanel info = (InfoPanel) game.screen(24);
			assertTrue(info.bodyText.indexOf(GameData.instance.getLabel(0)) > 0);
			game.press(Game.BACK);
			game.waitScreen(0);
			game.press(Game.LEFT);
			assertEquals(0, GameData.instance.getCurrent());
		}
	}

	@Test
	public void cOptionsKeepVolumesAndThePlayerName() throws Exception {
		Game.play(Options.class);
	}

	public static class Options implements Runnable {
		public void run() {
			Game game = new Game().atMainMenu();
			game.choose(2);
			game.waitScreen(1);
			// RIGHT raises setting 1 to 40 and the music player takes the new volume at once; DOWN
			// then LEFT lowers setting 2 to 0.
			game.press(Game.RIGHT);
			assertEquals(40, game.host.getSetting(1));
			assertEquals(40, MenuScreen.musicPlayer.musicVolume);
			game.press(Game.DOWN);
			game.press(Game.LEFT);
			assertEquals(0, game.host.getSetting(2));
			game.choose(2);
			game.waitScreen(5);
			// On the name screen UP steps the first letter, so the default PLAYER becomes QLAYER.
			game.press(Game.UP);
			game.press(Game.BACK);
			game.waitScreen(1);
			assertEquals("QLAYER", game.host.getStringSetting("HSLAST"));
			game.press(Game.BACK);
			game.waitScreen(0);
			assertEquals(40, savedLevel(1));
			assertEquals(0, savedLevel(2));
		}
	}

	/**
	 * A level as the settings store holds it.
	 */
	static int savedLevel(int id) {
		// Record 1 holds one leading byte, then one 4-byte int per setting id, so id 2 is read
		// from bytes 9 to 12.
		try {
			RecordStore store = RecordStore.openRecordStore("cohe", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			in.readUnsignedByte();
			in.skipBytes(4 * id);
			return in.readInt();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void dAboutShowsTheVersionAndTakesTheCheatCodes() throws Exception {
		Game.play(About.class);
	}

	public static class About implements Runnable {
		public void run() {
			Game game = new Game().atMainMenu();
			game.choose(4);
			game.waitScreen(18);
			assertTrue(StringTable.getString(31).indexOf("1.5.0") >= 0);
			assertTrue(StringTable.getString(31).indexOf('#') < 0);
			// Typed on the About screen, these six digits turn on the first cheat: the status line
			// reports it and setting 3 becomes cheatMasks[0].
			int[] keys = { '2', '7', '9', '4', '3', '1' };
			for (int i = 0; i < keys.length; i++) {
				game.press(keys[i]);
			}
			assertEquals("CHEAT1:  activated", AppHost.statusText);
			assertEquals(GameData.cheatMasks[0], game.host.getSetting(3));
			game.press(Game.BACK);
			game.waitScreen(0);
		}
	}

	@Test
	public void eAScrollingPanelKeepsItsTextAndArrowsInsideItsBounds() throws Exception {
		Game.play(Scrolling.class);
	}

	public static class Scrolling implements Runnable {
		public void run() {
			Game game = new Game();
			// A 220 by 80 panel at (10, 0) holding 200 characters, drawn onto black; every pixel
			// of rows 80 to 199 must stay opaque black, so neither text nor arrows may spill below
			// the bounds.
			InfoPanel panel = new InfoPanel(StringTable.nullIndex, StringTable.nullIndex, true, true);
			panel.customTitle = "Title";
			panel.bodyText = "";
			for (int i = 0; i < 40; i++) {
				panel.bodyText += "word ";
			}
			panel.setBounds(10, 0, 220, 80);
			Image arrow = Image.createImage(8, 6);
			panel.upArrow = new Arrow(arrow, 8, 6);
			panel.downArrow = new Arrow(arrow, 8, 6);
			panel.handleEvent(game.host);
			Image screen = Image.createImage(240, 200);
			Graphics g = screen.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, 240, 200);
			panel.draw(g);
			int[] below = new int[240 * 120];
			screen.getRGB(below, 0, 240, 0, 80, 240, 120);
			for (int i = 0; i < below.length; i++) {
				assertEquals("row " + (80 + i / 240), 0xFF000000, below[i]);
			}
		}
	}

	@Test
	public void zExitAsksThenEndsTheGame() throws Exception {
		Game.play(Exit.class);
	}

	public static class Exit implements Runnable {
		public void run() {
			Game game = new Game().atMainMenu();
			// BACK on the main menu opens the exit prompt 12, whose entry 0 ends the game and
			// clears both the MIDlet instance and GameData.instance.
			game.press(Game.BACK);
			game.waitScreen(12);
			game.choose(0);
			Game.waitFor(new Game.Condition() {
				public boolean holds() {
					return cross.NAFMX10XENDEX.instance == null;
				}
			}, 5000);
			assertNull(GameData.instance);
		}
	}
}
