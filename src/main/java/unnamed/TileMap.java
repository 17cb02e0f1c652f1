package unnamed;

/**
 * Collision side of the level: the cell grid and, per cell type, the ground height sampled at five
 * points across the cell (GameData.tileSet). Positions in and out are 10-bit fixed point.
 */
public class TileMap {
	private int cols, rows, cellW, cellH;
	private byte[] cells;
	private int[] shapes;
	private boolean animated;
	private int layer;
	private int slope;

	public TileMap(int cols, int rows, int cellW, int cellH, byte[] cells,
			int[] shapes, boolean animated) {
		this.cols = cols;
		this.rows = rows;
		this.cellW = cellW;
		this.cellH = cellH;
		this.cells = cells;
		this.shapes = shapes;
		this.animated = animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	/**
	 * The distance heightAt(x, true) keeps above the ground, e.g. a wheel radius.
	 */
	public void setLayer(int layer) {
		this.layer = layer;
	}

	public int getWidth() {
		return cols * cellW;
	}

	public int getHeight() {
		return rows * cellH;
	}

	public int heightAt(int x, boolean minusLayer) {
		int ground = surface(x);
		return minusLayer ? ground - layer : ground;
	}

	/**
	 * The y of the first ground from the top at x, or the map bottom where there is none. Leaves
	 * the rise over the sample step in slope.
	 */
	private int surface(int x) {
		// x >> 10 is whole pixels. col is clamped, so points left or right of the map read the
		// edge column.
		int col = Math.max(0, Math.min(cols - 1, (x >> 10) / cellW));
		// The offset inside the cell stays in fixed point and is clamped to the cell.
		int in = Math.max(0, Math.min((cellW << 10) - 1, x - (col * cellW << 10)));
		// The five samples split the cell into four segments; e.g. cellW 64 gives step 16. seg is
		// capped at 3, so the last pair read is samples 3 and 4.
		int step = cellW >> 2;
		int seg = Math.min(3, (in >> 10) / step);
		for (int row = 0; row < rows; row++) {
			int type = cells[row * cols + col];
			if (type > 0) {
				int h0 = shapes[(type - 1) * 5 + seg];
				int h1 = shapes[(type - 1) * 5 + seg + 1];
				// A sample equal to cellH means no ground at that point. The cell counts as ground
				// when either end of the segment is higher than that.
				if (h0 < cellH || h1 < cellH) {
					slope = h1 - h0;
					// Interpolates between the two samples; e.g. row 2, cellH 64, h0 10, h1 14,
					// step 16 and 8 px into the segment give 138 px plus 4*8192/16 = 2048, i.e.
					// 140 px.
					return ((row * cellH + h0) << 10) + slope * (in - (seg * step << 10)) / step;
				}
			}
		}
		slope = 0;
		return rows * cellH << 10;
	}

	/**
	 * Pushes a circle at the particle (radius p.radius) out of the ground along the surface normal.
	 * Of its velocity, the part into the ground bounces back shifted right by bounceShift and the
	 * part along the ground is scaled by keep (1024 keeps it all). On contact, within half a pixel,
	 * writes the surface direction as a 1024-long vector pointing to +x into tangent and returns 1.
	 */
	public int probe(Particle p, Frame tangent, int bounceShift, int keep) {
		int ground = surface(p.x);
		int step = cellW >> 2;
		int len = MathUtil.length(step << 10, slope << 10);
		// (tx, ty) is the tangent scaled to length 1024; e.g. flat ground gives (1024, 0).
		int tx = (step << 20) / len;
		int ty = (slope << 20) / len;
		// This is the radius minus the height above the ground along the normal. On flat ground it
		// is radius - (ground - p.y), and a positive value means overlap.
		int depth = p.radius - (((p.y - ground) * -tx) >> 10);
		// A gap of half a pixel or more means no contact.
		if (depth <= -512) {
			return 0;
		}
		if (depth > 0) {
			int vx = p.x - p.oldX;
			int vy = p.y - p.oldY;
			p.x += (ty * depth) >> 10;
			p.y -= (tx * depth) >> 10;
			int vn = (vx * ty - vy * tx) >> 10;
			int vt = (vx * tx + vy * ty) >> 10;
			// Only motion into the ground (vn < 0) is reflected and damped. Motion away from the
			// ground is kept.
			if (vn < 0) {
				vn = -vn >> bounceShift;
			}
			vt = (vt * keep) >> 10;
			// Rebuilds the old position so that the next step moves by the new normal and tangent
			// velocity.
			p.oldX = p.x - ((vn * ty + vt * tx) >> 10);
			p.oldY = p.y - ((vt * ty - vn * tx) >> 10);
		}
		tangent.posX = tx;
		tangent.posY = ty;
		return 1;
	}
}
