package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the screens: a loop thread steps the current screen every 50 ms and repaints, a history
 * holds the screens below it, and navigation requests are queued and applied in order on the loop
 * thread. Keys held while the screen changes are dropped, so they do not act again on the next
 * one. Screen ids: a screen's index in screens; -1 quits, -2 goes back one screen, -3 leaves the
 * race for the main menu, as returnTo(0) does.
 */
public abstract class AppHost implements Screen, Runnable {
	/**
	 * Marks an empty queue. It must differ from every screen id and every RETURN - n value,
	 * because dequeue returns it to end applyRequests.
	 */
	private static final int IDLE = Integer.MIN_VALUE;
	/**
	 * Queued returnTo(n) requests are stored as RETURN - n.
	 */
	private static final int RETURN = -100;

	public GameView view;
	public int width, height;
	public Drawable[] screens;
	public Drawable[] history;
	public int historySize;
	public Drawable current;
	/**
	 * The target of the last queued request, with returnTo values turned back into screen ids. It
	 * is IDLE again once the queue drains.
	 */
	public int nextScreen = IDLE;
	public int startScreen;
	public int localeScreen;
	public Drawable loader;
	public volatile boolean ready;
	public int textColor;
	public static boolean showStatus;
	public static String statusText;

	private Lifecycle lifecycle;
	private volatile boolean running;
	/**
	 * A ring of pending requests: queueHead is the oldest and queueSize the number waiting.
	 */
	private int[] queue = new int[16];
	private int queueHead, queueSize;
	private volatile int pendingKey;
	private String progressText;
	private int progressTotal, progressDone;

	public AppHost(GameView v) {
		view = v;
		width = v.getScreenWidth();
		height = v.getScreenHeight();
		v.setScene(this);
	}

	public abstract int getSetting(int index);

	public abstract void putSetting(int index, int value);

	public abstract void saveSettings();

	public abstract String getStringSetting(String key);

	public abstract void putStringSetting(String key, String value);

	public void onSettingChanged(int id) {
	}

	/**
	 * Called by launch with 0. A negative result means a loader was installed: it shows until ready
	 * is set, then startScreen follows. Otherwise the result is the first screen.
	 */
	public int chooseItem(int index) {
		return 0;
	}

	/**
	 * Whether the back key goes back one screen.
	 */
	public boolean handleBackKey() {
		return true;
	}

	public void onKeyAction(int keyCode) {
		if (keyCode == 61441 && handleBackKey()) {
			showScreen(-2);
		}
	}

	public void onEvent(int event) {
	}

	public void onShow() {
	}

	public void updateSoftKeys() {
	}

	public void drawOverlay(Graphics g) {
	}

	public void handleCheatCode(int key) {
	}

	public void setLifecycle(Lifecycle lifecycle) {
		this.lifecycle = lifecycle;
	}

	public Canvas getCanvas() {
		return view.getCanvas();
	}

	public AppHost getController() {
		return this;
	}

	public Drawable getScreen(int id) {
		return screens[id];
	}

	public void launch() {
		int first = chooseItem(0);
		if (first < 0) {
			// The loader set up by chooseItem starts here; the loop shows it until ready.
			loader.handleEvent(this);
		} else {
			showScreen(first);
		}
		resume();
	}

	public void pause() {
		onEvent(1);
		running = false;
	}

	public void resume() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	/**
	 * Ends the loop. Safe to call from the loop thread itself.
	 */
	public void releaseResources() {
		running = false;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			// While the loader is up, keys and queued requests wait. Once ready, the loader is
			// closed and startScreen is queued, then applied later in this same step.
			if (loader != null) {
				if (!ready) {
					sleep(50);
					continue;
				}
				loader.update();
				loader = null;
				showScreen(startScreen);
			}
			int key = pendingKey;
			if (key != 0) {
				pendingKey = 0;
				onKeyAction(key);
			}
			applyRequests();
			// Skipped when a request applied above quit or ended the loop.
			if (current != null && running) {
				current.setSelected(view.takePressed());
				view.refresh();
			}
			// The step aims at 50 ms in all. sleep waits at least 1 ms, so a slow step still
			// yields.
			sleep(50 - (System.currentTimeMillis() - start));
		}
	}

	private static void sleep(long ms) {
		try {
			// Thread.sleep throws on a negative time, hence the floor of 1.
			Thread.sleep(Math.max(1, ms));
		} catch (InterruptedException e) {
		}
	}

	public void showScreen(int id) {
		// -3 is queued as a return to screen 0, without the history check returnTo makes.
		enqueue(id == -3 ? RETURN : id);
	}

	/**
	 * Goes back through the history until screens[id] is on top. Returns false, changing nothing,
	 * when it is not there.
	 */
	public boolean returnTo(int id) {
		Drawable target = screens[id];
		boolean found = current == target;
		for (int i = 0; i < historySize && !found; i++) {
			found = history[i] == target;
		}
		if (found) {
			enqueue(RETURN - id);
		}
		return found;
	}

	private synchronized void enqueue(int id) {
		queue[(queueHead + queueSize++) % queue.length] = id;
		// Example: returnTo(2) queues -102 and sets nextScreen to 2. -1 and -2 lie above RETURN
		// and pass unchanged.
		nextScreen = id <= RETURN ? RETURN - id : id;
	}

	private synchronized int dequeue() {
		if (queueSize == 0) {
			nextScreen = IDLE;
			return IDLE;
		}
		int id = queue[queueHead];
		queueHead = (queueHead + 1) % queue.length;
		queueSize--;
		return id;
	}

	private void applyRequests() {
		int id;
		// running is tested on every pass, so requests behind an exit stay queued.
		while (running && (id = dequeue()) != IDLE) {
			if (id >= 0) {
				push(id);
			} else if (id == -1) {
				lifecycle.exit();
			} else if (id == -2) {
				if (historySize > 0) {
					current.setFocused(false);
					pop();
					reveal();
				}
			} else if (current != screens[RETURN - id]) {
				current.setFocused(false);
				while (current != screens[RETURN - id] && historySize > 0) {
					pop();
				}
				reveal();
			}
		}
	}

	private void push(int id) {
		Drawable next = screens[id];
		// A request for an empty slot is ignored and the current screen keeps the focus.
		if (next == null) {
			return;
		}
		view.reset();
		if (current != null) {
			current.setFocused(false);
			history[historySize++] = current;
		}
		current = next;
		// Runs on every push, so a screen reopened is set up afresh. Screens uncovered by pop are
		// not.
		current.handleEvent(this);
		reveal();
	}

	/**
	 * Drops the screen on top, which has lost the focus already, and uncovers the one below.
	 */
	private void pop() {
		view.reset();
		// The leaving screen gets update, which is where HeaderItem saves its name.
		current.update();
		current = history[--historySize];
	}

	private void reveal() {
		onShow();
		updateSoftKeys();
		current.setFocused(true);
	}

	/**
	 * Shows text with a bar of steps below it until stepProgress(-1), repainting at once.
	 */
	public void startProgress(String text, int steps) {
		progressText = text;
		progressDone = 0;
		progressTotal = steps;
		view.refresh();
	}

	public void stepProgress(int step) {
		if (step < 0) {
			// A total of 0 hides the bar; paint draws it only while the total is above 0.
			progressTotal = 0;
		} else {
			progressDone += step;
		}
		view.refresh();
	}

	/**
	 * Whether the device can vibrate.
	 */
	public boolean isOptionAvailable() {
		// Display.vibrate returns false when the device has no vibrator, and a length of 0 starts
		// nothing.
		return Display.getDisplay((MIDlet) lifecycle).vibrate(0);
	}

	public void alert(int ms) {
		Display.getDisplay((MIDlet) lifecycle).vibrate(ms);
	}

	public void paint(Graphics g) {
		if (loader != null) {
			loader.draw(g);
			return;
		}
		if (progressTotal > 0) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.setColor(textColor);
			if (progressText != null) {
				g.drawString(progressText, width >> 1, (height >> 1) - 4,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
			g.drawRect(10, (height >> 1) + 4, width - 21, 6);
			// Example: width 176 gives 152 px inside; 3 of 10 steps fill 45 px. min stops the bar
			// from running past its frame.
			g.fillRect(12, (height >> 1) + 6,
					(width - 24) * Math.min(progressDone, progressTotal) / progressTotal, 3);
			return;
		}
		if (current == null) {
			return;
		}
		int bottom = historySize;
		Drawable d = current;
		// A screen reporting selection 1 is drawn over the one below it. Walk down to the first
		// that is not, then draw upward from there.
		while (d.getSelection() == 1 && bottom > 0) {
			d = history[--bottom];
		}
		for (int i = bottom; i < historySize; i++) {
			history[i].draw(g);
		}
		current.draw(g);
		drawOverlay(g);
	}

	public void onKeyPress(int key) {
		handleCheatCode(key);
	}

	public void onKeyRelease(int key) {
	}

	/**
	 * The soft keys are handled on the loop thread at its next step.
	 */
	public void onSoftKeyPress(int key) {
		// Only the last soft key pressed between two steps is handled.
		pendingKey = key;
	}

	public void onSoftKeyRelease(int key) {
	}

	public void onVisibilityChange(int visibility) {
		onEvent(visibility);
	}
}
