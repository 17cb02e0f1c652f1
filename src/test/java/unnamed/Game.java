package unnamed;

import cross.NAFMX10XENDEX;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host (record stores in memory) and plays it by
 * sending keys to its canvas, as the phone does. The emulator loads the game through its own class
 * loader, which also serves the game's resources, so a test's steps run as a Runnable loaded by
 * that loader: play(Steps.class) runs Steps inside the game.
 */
public class Game {
	public final NAFMX10XENDEX midlet;
	public final MenuScreen host;
	public final GameCanvas canvas;

	/**
	 * Attaches to the running game (from inside the game's class loader) and waits until the splash
	 * has handed over to the first screen.
	 */
	public Game() {
		waitFor(new Condition() {
			public boolean holds() {
				return NAFMX10XENDEX.instance != null && NAFMX10XENDEX.instance.screen != null
						&& NAFMX10XENDEX.instance.screen.current != null;
			}
		}, 30000);
		midlet = NAFMX10XENDEX.instance;
		host = (MenuScreen) midlet.screen;
		canvas = (GameCanvas) host.view;
	}

	private static ClassLoader loader;

	/**
	 * Starts the game once per test JVM, then runs the steps inside it.
	 */
	public static void play(Class steps) throws Exception {
		// loader stays set for the whole JVM, so later tests reuse the running game and see what
		// earlier tests left behind.
		if (loader == null) {
			// Set before the emulator starts, so AWT opens no window.
			System.setProperty("java.awt.headless", "true");
			// Runs a 240x320 resizable device with the MIDlet class named last.
			Headless.main(new String[] { "--resizableDevice", "240", "320", "cross.NAFMX10XENDEX" });
			waitFor(new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() != null;
				}
			}, 30000);
			loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		}
		((Runnable) loader.loadClass(steps.getName()).newInstance()).run();
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(Condition c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				// A timeout fails the test instead of leaving it hanging.
				throw new AssertionError("timed out");
			}
			pause(20);
		}
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Takes the first language on the first start, then waits for the main menu.
	 */
	public Game atMainMenu() {
		if (host.current == host.screens[19]) {
			waitScreen(19);
			press(FIRE);
		}
		waitScreen(0);
		return this;
	}

	public RaceScreen race() {
		return (RaceScreen) host.screens[2];
	}

	/**
	 * From the main menu, starts a race on the current track, giving the player name when asked,
	 * and waits until the countdown is over.
	 */
	public void startRace() {
		choose(0);
		waitScreen(13);
		choose(0);
		waitScreen(28);
		press(FIRE);
		startLoadedRace();
	}

	public void startLoadedRace() {
		waitFor(new Condition() {
			public boolean holds() {
				// Screens 5 and 26 can come up before the race. BACK is pressed from inside the
				// poll, so it repeats until they are gone.
				if (host.current == host.screens[5] || host.current == host.screens[26]) {
					press(BACK);
				}
				return race().started && !race().halted;
			}
		}, 20000);
	}

	/**
	 * Holds UP until the race is over and the next screen is up.
	 */
	public void rideToFinish(int next) {
		canvas.keyPressed(UP);
		try {
			waitScreen(next);
		} finally {
			canvas.keyReleased(UP);
		}
	}

	public Drawable screen(int id) {
		return host.screens[id];
	}

	/**
	 * Waits until screen id is on top and its opening animation is over.
	 */
	public void waitScreen(final int id) {
		waitFor(new Condition() {
			public boolean holds() {
				return host.current == host.screens[id] && host.nextScreen == Integer.MIN_VALUE;
			}
		}, 60000);
		// The extra half second lets the screen take input before the next key arrives.
		pause(500);
	}

	/**
	 * Presses and releases a key (a Canvas key code, or -6 / -7 for the soft keys).
	 */
	public void press(int key) {
		hold(key, 150);
		// The pause after release makes consecutive calls arrive as separate presses.
		pause(150);
	}

	public void hold(int key, long ms) {
		canvas.keyPressed(key);
		pause(ms);
		canvas.keyReleased(key);
	}

	public static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
			RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, SELECT = -6, BACK = -7;

	/**
	 * Moves the list's highlight to entry index and chooses it.
	 */
	public void choose(int index) {
		ListView list = (ListView) host.current;
		if (!list.isItemEnabled(index)) {
			String h = "";
			for (int i = 0; i < host.historySize; i++) {
				// Lists history entries as indices into screens; an entry not found there shows as
				// -1.
				h += java.util.Arrays.asList(host.screens).indexOf(host.history[i]) + ",";
			}
			throw new AssertionError("entry " + index + " is disabled; history " + h + " setting3 " + host.getSetting(3));
		}
		// Each press moves the highlight one step toward index.
		while (list.selected != index) {
			press(list.selected < index ? DOWN : UP);
		}
		press(FIRE);
	}
}
