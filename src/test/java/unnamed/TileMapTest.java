/*
 * Checks TileMap on a hand-built map: heights from the cell shapes, and how probe lifts an
 * overlapping wheel, cancels its falling speed and returns a unit tangent, in fixed point where
 * 1024 is one pixel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The ground the sled meets: heights and the contact of a wheel with flat and sloped ground.
 */
public class TileMapTest {
	// type 1: flat ground at the cell top; type 2: ground rising from 48 px down to the top
	private static final int[] SHAPES = { 0, 0, 0, 0, 0, 48, 36, 24, 12, 0 };

	private TileMap map() {
		// Two by two 64 px cells: an empty top row, then a flat cell and a sloped one.
		TileMap map = new TileMap(2, 2, 64, 64, new byte[] { 0, 0, 1, 2 }, SHAPES, true);
		map.setLayer(9 << 10);
		return map;
	}

	@Test
	public void heightsFollowTheCellShapes() {
		TileMap map = map();
		assertEquals(64 << 10, map.heightAt(32 << 10, false));
		assertEquals((64 << 10) - (9 << 10), map.heightAt(32 << 10, true));
		// 24 px into the slope the ground lies 30 px down, between the samples 36 and 24.
		assertEquals((64 + 30) << 10, map.heightAt((64 + 24) << 10, false));
		assertEquals(128 << 10, new TileMap(1, 2, 64, 64, new byte[2], SHAPES, true).heightAt(0, false));
	}

	@Test
	public void aWheelInTheGroundIsPushedOutAndLosesItsFallingSpeed() {
		// A centre 5 px above flat ground with radius 9 means a 4 px overlap, so the wheel must
		// rise to 55.
		Particle wheel = new Particle(1, 20 << 10, (64 - 5) << 10, 0);
		wheel.radius = 9 << 10;
		wheel.setVel(3 << 10, 2 << 10);
		Frame tangent = new Frame(0, 0);
		assertEquals(1, map().probe(wheel, tangent, 7, 1024));
		assertEquals((64 - 9) << 10, wheel.y);
		assertEquals(1024, tangent.posX);
		assertEquals(0, tangent.posY);
		assertEquals(3 << 10, wheel.x - wheel.oldX);
		assertTrue(Math.abs(wheel.y - wheel.oldY) < 64);
	}

	@Test
	public void aWheelInTheAirDoesNotTouch() {
		Particle wheel = new Particle(1, 20 << 10, 40 << 10, 0);
		wheel.radius = 9 << 10;
		assertEquals(0, map().probe(wheel, new Frame(0, 0), 7, 1024));
		assertEquals(40 << 10, wheel.y);
	}

	@Test
	public void uphillTheTangentPointsUp() {
		// Here the slope lies near 85 px down, so the wheel starts inside it; with y growing
		// downward, uphill to the right means a negative y tangent.
		Particle wheel = new Particle(1, 100 << 10, 100 << 10, 0);
		wheel.radius = 9 << 10;
		Frame tangent = new Frame(0, 0);
		assertEquals(1, map().probe(wheel, tangent, 7, 1024));
		assertTrue(tangent.posY < 0 && tangent.posX > 0);
		assertEquals(1024, MathUtil.length(tangent.posX, tangent.posY), 8);
		assertTrue("out of the slope", wheel.y < map().heightAt(wheel.x, false));
	}
}
