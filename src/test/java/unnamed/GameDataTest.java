/*
 * Checks two track rules, first without the running game and then inside it: canUnlock needs every
 * trick goal and the time goal met, and on every track the collision map's ground height matches
 * the top opaque pixel of the drawn tiles, sampled every third pixel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The tracks' rules: what clears a track, and that the ground the sled meets is the ground drawn.
 */
public class GameDataTest {

	@Test
	public void aTrackIsClearedOnlyWhenEveryGoalIsMet() {
		new GameData().start();
		GameData.instance.setCurrent(1);
		// Indices 0 to 7 of a goal row are set into trickTotals here, and index 8 into raceTime.
		int[] goals = GameData.levelGoals[1];
		Racer racer = new Racer(false);
		for (int k = 0; k < 8; k++) {
			racer.trickTotals[k] = goals[k];
		}
		assertTrue(GameData.canUnlock(racer));
		racer.trickTotals[2] = goals[2] - 1;
		assertFalse(GameData.canUnlock(racer));

		GameData.instance.setCurrent(2);
		racer = new Racer(false);
		racer.raceTime = GameData.levelGoals[2][8];
		assertTrue(GameData.canUnlock(racer));
		racer.raceTime++;
		assertFalse(GameData.canUnlock(racer));
	}

	@Test
	public void theSledRidesOnTheGroundThatIsDrawn() throws Exception {
		Game.play(Ground.class);
	}

	public static class Ground implements Runnable {
		public void run() {
			new Game();
			Image tiles = GameData.getTileset(0);
			int width = tiles.getWidth();
			int[] pixels = new int[width * tiles.getHeight()];
			tiles.getRGB(pixels, 0, width, 0, 0, width, tiles.getHeight());
			TileRenderer drawn = new TileRenderer();
			GameData data = GameData.instance;
			for (int t = 0; t < data.getCount(); t++) {
				data.setCurrent(t);
				GameSession s = data.getSession();
				byte[] cells = s.getData();
				TileMap map = new TileMap(s.width, s.height, 64, 64, cells, GameData.tileSet, true);
				drawn.setMapData(cells, s.width, s.height, (short[]) ResourceLoader.loadObject("mapping.bin"));
				for (int x = 0; x < s.width * 64; x += 3) {
					int y = 0;
					for (; y < s.height * 64; y++) {
						// Renderer cells are 16 pixels against 64 for the map, and the sheet holds
						// width/16 tiles per row; with a 128-pixel-wide sheet, tile 10 starts at
						// pixel (32, 16). A pixel counts as ground when its alpha byte is not
						// zero, and a column with none ends at the map bottom, as heightAt does.
						int tile = drawn.getTile(x >> 4, y >> 4) - 1;
						if (tile >= 0 && pixels[((tile / (width >> 4) << 4) + (y & 15)) * width
								+ (tile % (width >> 4) << 4) + (x & 15)] >>> 24 != 0) {
							break;
						}
					}
					assertEquals(s.name + " at " + x, y, map.heightAt(x << 10, false) >> 10, 1);
				}
			}
			data.setCurrent(0);
		}
	}
}
