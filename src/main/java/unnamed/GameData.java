package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The tracks, read from levels.bin, the current one, and the tables of goals, unlocks and scores.
 * Per track the file holds: UTF name, u8 mode, s32 sky colour, s32 unlock mask, 9 s32 goals, u8
 * width and u8 height in cells, the cells, u8 count and that many s16 checkpoints (pixels), u8
 * count and that many triples of s16 decor (x, y, image).
 */
public class GameData {
	public static GameData instance;
	/**
	 * Per track, the tracks (bit n = track n) that must be cleared before it opens.
	 */
	public static int[] unlockMasks;
	/**
	 * Progress bits the cheat keys 1 to 3 switch.
	 */
	public static int[] cheatMasks = { 0x007, 0x038, 0x1C0 };
	/**
	 * Per track, the counts of score kinds 0 to 7 needed to clear it, then a time limit in ms (0
	 * for none).
	 */
	public static int[][] levelGoals;
	/**
	 * String ids of score kinds 0 to 7: flip, reverse flip, air time, wheelie, then tricks 0 to 3.
	 */
	public static int[] scoreNames = { 34, 35, 36, 37, 38, 40, 41, 42 };
	/**
	 * One weight per score kind, in the order of scoreNames.
	 */
	public static int[] scoreWeights = { 150, 150, 50, 50, 100, 100, 100, 100 };
	/**
	 * Per cell type, the ground's top in pixels from the cell top at x = 0, 16, 32, 48 and 63 (64
	 * where there is none), read from the tiles mapping.bin puts in the cell.
	 */
	public static int[] tileSet;
	private static int state;
	private GameSession[] sessions;
	private int current;

	/**
	 * Reads the tracks and makes this the instance; the first track is current.
	 */
	public void start() {
		instance = this;
		// A read error stops the loop. Tracks read so far stay; the rest of sessions stays null.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/cross/res/levels.bin"));
		try {
			int count = in.readUnsignedByte();
			sessions = new GameSession[count];
			unlockMasks = new int[count];
			levelGoals = new int[count][9];
			for (int t = 0; t < count; t++) {
				String name = in.readUTF();
				int mode = in.readUnsignedByte();
				int sky = in.readInt();
				unlockMasks[t] = in.readInt();
				for (int i = 0; i < 9; i++) {
					levelGoals[t][i] = in.readInt();
				}
				int width = in.readUnsignedByte();
				int height = in.readUnsignedByte();
				// Row by row, width times height bytes.
				byte[] cells = new byte[width * height];
				in.readFully(cells);
				GameSession session = new GameSession(t, cells);
				session.name = name;
				session.mode = mode;
				session.skyColor = sky;
				session.width = width;
				session.height = height;
				session.checkpoints = new int[in.readUnsignedByte()];
				for (int i = 0; i < session.checkpoints.length; i++) {
					session.checkpoints[i] = in.readShort();
				}
				// Three shorts per decor item.
				session.decor = new short[in.readUnsignedByte() * 3];
				for (int i = 0; i < session.decor.length; i++) {
					session.decor[i] = in.readShort();
				}
				sessions[t] = session;
			}
			in.close();
		} catch (IOException e) {
		}
		current = 0;
	}

	/**
	 * Reads the collision shape of every cell type from the pixels of the tiles that mapping.bin
	 * puts in it, so the ground the sled meets is the ground drawn.
	 */
	public static void initialize() {
		short[] mapping = (short[]) ResourceLoader.loadObject("mapping.bin");
		Image tiles = ResourceLoader.loadImage("tileset");
		// The number of 16-pixel tiles in one row of the sheet.
		int columns = tiles.getWidth() >> 4;
		int[] pixels = new int[tiles.getWidth() * tiles.getHeight()];
		tiles.getRGB(pixels, 0, tiles.getWidth(), 0, 0, tiles.getWidth(), tiles.getHeight());
		// mapping holds 16 tile numbers per cell type, a 4x4 grid of tiles making a 64x64 cell.
		// Tile numbers start at 1, and 0 means empty.
		int types = mapping.length >> 4;
		tileSet = new int[types * 5];
		for (int type = 0; type < types; type++) {
			for (int s = 0; s < 5; s++) {
				// The last sample is taken at 63 so it stays inside the cell.
				int x = Math.min(63, s << 4);
				int top = 0;
				for (; top < 64; top++) {
					// Example: top 20 and x 32 give grid entry 1 * 4 + 2 = 6.
					int tile = mapping[(type << 4) + ((top >> 4) << 2) + (x >> 4)] - 1;
					// A pixel with non-zero alpha is ground; the first such row from the top is
					// the height kept.
					if (tile >= 0 && (pixels[((tile / columns << 4) + (top & 15)) * tiles.getWidth()
							+ (tile % columns << 4) + (x & 15)] >>> 24) != 0) {
						break;
					}
				}
				tileSet[type * 5 + s] = top;
			}
		}
	}

	/**
	 * Called with 0 once the tile images are in the cache.
	 */
	public static void setState(int value) {
		state = value;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int index) {
		// Out-of-range indexes are clamped to the first or last track.
		current = Math.max(0, Math.min(sessions.length - 1, index));
	}

	public int getCount() {
		return sessions.length;
	}

	public String getLabel(int index) {
		return sessions[index].name;
	}

	public GameSession getSession() {
		return sessions[current];
	}

	/**
	 * 0 plain, 1 winter, 2 night with stars, 3 winter with flames, 4 desert.
	 */
	public static int getMode() {
		return instance.getSession().mode;
	}

	public static int getSkyColor() {
		return instance.getSession().skyColor;
	}

	/**
	 * All modes share one sheet of 16x16 tiles.
	 */
	public static Image getTileset(int mode) {
		// mode is ignored.
		return ResourceLoader.loadImage("tileset");
	}

	/**
	 * Whether the run met every goal of the current track.
	 */
	public static boolean canUnlock(Racer racer) {
		int[] goals = levelGoals[instance.getCurrent()];
		for (int k = 0; k < 8; k++) {
			if (racer.trickTotals[k] < goals[k]) {
				return false;
			}
		}
		// A limit of 0 or less means no time goal.
		return goals[8] <= 0 || racer.raceTime <= goals[8];
	}

	/**
	 * A time in ms as m:ss.cc.
	 */
	public static String formatTime(int ms) {
		int hundredths = getHundredths(ms);
		int seconds = getSeconds(ms);
		// Example: 83456 ms gives 1:23.45.
		return getMinutes(ms) + (seconds < 10 ? ":0" : ":") + seconds
				+ (hundredths < 10 ? ".0" : ".") + hundredths;
	}

	public static int getMinutes(int ms) {
		return ms / 60000;
	}

	public static int getSeconds(int ms) {
		return ms / 1000 % 60;
	}

	public static int getHundredths(int ms) {
		return ms / 10 % 100;
	}
}
