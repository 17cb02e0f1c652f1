package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The bike body, a filled polygon read from a resource and drawn along two particles. Layout: u8
 * vertex count, then per vertex s8 x and s8 y in pixels in the anchor's frame (x toward the second
 * particle); u8 variant count, then per variant u8 count and that many s32 fill values (colour,
 * point count, vertex indices, as WireSprite fills them).
 */
public class BikeSpring extends WireSprite {

	public BikeSpring(String path, int width, int height, int variant,
			Particle anchor, Particle toward) {
		super(read(path, -1), read(path, variant), anchor, toward, true);
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns the vertices for part -1, else the fill list of that variant.
	 */
	private static int[] read(String path, int part) {
		// Resolved through String's class, so only a path with a leading slash is read from the
		// jar root.
		DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
		try {
			int[] values = new int[in.readUnsignedByte() * 2];
			for (int i = 0; i < values.length; i++) {
				values[i] = in.readByte();
			}
			// The variant count is skipped. The loop keeps the last list it reads, so part -1
			// keeps the vertices.
			in.readUnsignedByte();
			for (int v = 0; v <= part; v++) {
				values = new int[in.readUnsignedByte()];
				for (int i = 0; i < values.length; i++) {
					values[i] = in.readInt();
				}
			}
			in.close();
			return values;
		} catch (IOException e) {
			// A read error gives an empty array.
			return new int[0];
		}
	}
}
