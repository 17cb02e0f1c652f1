package unnamed;

import cross.NAFMX10XENDEX;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host (record stores in memory) and plays it by
 * sending keys to its canvas, as the phone does.
 */
public class Game {
	public final NAFMX10XENDEX midlet;
	public final MenuScreen host;
	public final GameCanvas canvas;

	private Game() {
		midlet = NAFMX10XENDEX.instance;
		host = (MenuScreen) midlet.screen;
		canvas = (GameCanvas) host.view;
	}

	/**
	 * Starts the game and waits until the splash has handed over to the first screen.
	 */
	public static Game start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
				"cross.NAFMX10XENDEX" });
		waitFor(new Condition() {
			public boolean holds() {
				return NAFMX10XENDEX.instance != null && NAFMX10XENDEX.instance.screen != null
						&& NAFMX10XENDEX.instance.screen.current != null;
			}
		}, 30000);
		return new Game();
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(Condition c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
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
		}, 10000);
		pause(500);
	}

	/**
	 * Presses and releases a key (a Canvas key code, or -6 / -7 for the soft keys).
	 */
	public void press(int key) {
		hold(key, 150);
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
		while (list.selected != index) {
			press(list.selected < index ? DOWN : UP);
		}
		press(FIRE);
	}
}
