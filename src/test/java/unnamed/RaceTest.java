/*
 * Plays a race on the first track by key presses against the one shared game. The first test gets
 * through the name and goals screens to a running race, and the later ones, in name order, carry
 * on in that race without going back to the menu. field reads private members by reflection, so
 * the tests can reach the racers and the snow positions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A race on the first track, driven by keys as the player drives it, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

	static Racer player() {
		return (Racer) field(new Game().race(), "racers", 0);
	}

	static Object field(Object owner, String name, int index) {
		return ((Object[]) field(owner, name))[index];
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses; any failure
	 * becomes an AssertionError carrying the cause.
	 */
	static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aTheFirstRaceAsksTheNameThenPansCountsDownAndTimes() throws Exception {
		Game.play(Start.class);
	}

	public static class Start implements Runnable {
		public void run() {
			final Game game = new Game().atMainMenu();
			game.choose(0);
			game.waitScreen(13);
			game.choose(0);
			game.waitScreen(28);
			// On the first race the name screen 5 comes up; BACK keeps the default name and goes
			// on to the goals panel 26, and FIRE there opens the race.
			game.press(Game.FIRE);
			game.waitScreen(5);
			game.press(Game.BACK);
			game.waitScreen(26);
			assertTrue("goals shown", ((InfoPanel) game.screen(26)).bodyText.length() > 0);
			game.press(Game.FIRE);
			game.waitScreen(2);
			final RaceScreen race = game.race();
			final int panStart = race.scrollX;
			// The camera first pans left from where it starts; by then countdown reads 32, and
			// FIRE moves the race on to its start.
			Game.waitFor(new Game.Condition() {
				public boolean holds() {
					return race.scrollX < panStart;
				}
			}, 5000);
			assertEquals(32, race.countdown);
			game.press(Game.FIRE);
			Game.waitFor(new Game.Condition() {
				public boolean holds() {
					return race.started;
				}
			}, 10000);
			final Racer racer = player();
			Game.waitFor(new Game.Condition() {
				public boolean holds() {
					return racer.raceTime >= 1000;
				}
			}, 5000);
			assertEquals("PLAYER", game.host.getStringSetting("HSLAST"));
		}
	}

	@Test
	public void bUpDrivesTheSledAlongTheGround() throws Exception {
		Game.play(Drive.class);
	}

	public static class Drive implements Runnable {
		public void run() {
			Game game = new Game();
			Racer racer = player();
			Particle wheel = racer.sled.backWheel;
			int startX = wheel.x;
			// Holding UP for 1.5 s must carry the back wheel more than 30 pixels right (positions
			// are 10-bit fixed point) and leave it within 12 pixels of the ground height less the
			// map's layer.
			game.hold(Game.UP, 1500);
			assertTrue("moved right", wheel.x - startX > 30 << 10);
			TileMap map = game.race().tileMap;
			int gap = map.heightAt(wheel.x, true) - wheel.y;
			assertTrue("wheel on the ground: " + (gap >> 10), Math.abs(gap) < 12 << 10);
		}
	}

	@Test
	public void cTheLeftSoftKeyAndHidingPauseTheRightSoftKeyShowsTheGoals() throws Exception {
		Game.play(Pause.class);
	}

	public static class Pause implements Runnable {
		public void run() {
			Game game = new Game();
			// The left soft key opens pause menu 3 and BACK resumes; hiding the canvas also pauses
			// and entry 0 resumes, while BACK during the race opens goals panel 26.
			game.press(Game.SELECT);
			game.waitScreen(3);
			game.press(Game.BACK);
			game.waitScreen(2);
			assertFalse(game.race().suspended);
			game.canvas.hideNotify();
			game.waitScreen(3);
			game.choose(0);
			game.waitScreen(2);
			game.press(Game.BACK);
			game.waitScreen(26);
			game.press(Game.BACK);
			game.waitScreen(2);
		}
	}

	@Test
	public void dALandingBanksTheTricksIntoScoreAndBoost() throws Exception {
		Game.play(Landing.class);
	}

	public static class Landing implements Runnable {
		public void run() {
			new Game();
			// Waits for flags to read 3 before planting two pending tricks of kind 2; once they
			// are banked, the total grows by 2 and score and boost each grow by 2 *
			// scoreWeights[2], e.g. by 100 each for a weight of 50.
			final Racer racer = player();
			Game.waitFor(new Game.Condition() {
				public boolean holds() {
					return racer.flags == 3;
				}
			}, 5000);
			int score = racer.score;
			int boost = racer.boost;
			int airTime = racer.trickTotals[2];
			racer.pendingTricks[2] = 2;
			Game.waitFor(new Game.Condition() {
				public boolean holds() {
					return racer.pendingTricks[2] == 0;
				}
			}, 2000);
			assertEquals(airTime + 2, racer.trickTotals[2]);
			assertEquals(score + 2 * GameData.scoreWeights[2], racer.score);
			assertEquals(boost + 2 * GameData.scoreWeights[2], racer.boost);
		}
	}

	@Test
	public void eTheBodyHittingTheGroundCrashesAndPutsTheSledBack() throws Exception {
		Game.play(Crash.class);
	}

	public static class Crash implements Runnable {
		public void run() {
			Game game = new Game();
			final Racer racer = player();
			final int runs = racer.runs;
			Particle head = racer.sled.headPoint;
			// Putting the head 4 pixels below the ground starts a crash: timeLeft turns positive
			// and pose is 4, then runs grows and timeLeft goes negative once the sled is put back.
			head.y = game.race().tileMap.heightAt(head.x, false) + (4 << 10);
			Game.waitFor(new Game.Condition() {
				public boolean holds() {
					return racer.timeLeft > 0;
				}
			}, 2000);
			assertEquals("crash pose", 4, racer.sled.pose);
			Game.waitFor(new Game.Condition() {
				public boolean holds() {
					return racer.runs > runs && racer.timeLeft < 0;
				}
			}, 5000);
		}
	}

	@Test
	public void fQuittingFromThePauseMenuAsksThenLeavesTheRace() throws Exception {
		Game.play(Quit.class);
	}

	public static class Quit implements Runnable {
		public void run() {
			Game game = new Game();
			game.press(Game.SELECT);
			game.waitScreen(3);
			// Entry 3 asks first on screen 23: entry 1 goes back to the pause menu, and entry 0
			// leaves to the main menu and drops the tile map.
			game.choose(3);
			game.waitScreen(23);
			game.choose(1);
			game.waitScreen(3);
			game.choose(3);
			game.waitScreen(23);
			game.choose(0);
			game.waitScreen(0);
			assertSame(null, game.race().tileMap);
		}
	}

	@Test
	public void gAWinterTrackSnows() throws Exception {
		Game.play(Weather.class);
	}

	public static class Weather implements Runnable {
		public void run() {
			Game game = new Game();
			game.waitScreen(0);
			// Two RIGHT presses from the first track make getMode return 1; cheats go on before
			// startRace, which expects the play menu rather than the locked-track panel.
			game.press(Game.RIGHT);
			game.press(Game.RIGHT);
			assertEquals(1, GameData.getMode());
			MenuScreen.cheatsActive = true;
			game.startRace();
			RaceScreen race = game.race();
			assertTrue(race.isWinter);
			// particleY is read once, so the check relies on the same array being updated: its
			// first entry must change within 200 ms.
			int[] flakes = (int[]) field(race, "particleY");
			int y = flakes[0];
			Game.pause(200);
			assertTrue("snow falls", flakes[0] != y);
		}
	}

	@Test
	public void hTheTimerDrawsLeadingZerosAsDigitsOnlyWhenAskedTo() throws Exception {
		Game.play(Digits.class);
	}

	public static class Digits implements Runnable {
		public void run() {
			// Pixel i of the strip has blue i * 20, so frame 0 reads 0x00, digit 0 (frame 1) reads
			// 0x14 and digit 5 (frame 6) reads 0x78.
			int[] strip = new int[11];
			for (int i = 0; i < 11; i++) {
				strip[i] = 0xFF000000 | (i * 20);
			}
			Image digits = Image.createRGBImage(strip, 11, 1, false);
			assertEquals("leading zero frame", 0xFF000000, firstDigit(digits, false));
			assertEquals("digit 0", 0xFF000014, firstDigit(digits, true));
		}

		static int firstDigit(Image digits, boolean showLeadingZeros) {
			// Two digits showing 5 give 05: the second pixel is digit 5, and the first is the
			// blank frame 0 unless leading zeros are asked for.
			NumberField field = new NumberField(digits, 2, showLeadingZeros);
			field.setValue(5);
			Image screen = Image.createImage(2, 1);
			field.paintFrame(screen.getGraphics());
			int[] rgb = new int[2];
			screen.getRGB(rgb, 0, 2, 0, 0, 2, 1);
			assertEquals("digit 5", 0xFF000078, rgb[1]);
			return rgb[0];
		}
	}
}
