package unnamed;

/**
 * A point moved by Verlet steps, in 10-bit fixed point. oldX/oldY hold the previous position, so
 * the difference to x/y is the velocity. Also serves as a node of RaceScreen's particle lists.
 */
public class Particle {
	public int x, y;
	public int oldX, oldY;
	public int forceX, forceY;
	public int accX, accY;
	public int radius;
	public int invMass;
	public int attached = 1;
	public int life;
	public int kind;
	public int frame, frameDelay;
	/**
	 * 1024 is a scale of 1.0 in the 10-bit fixed point.
	 */
	public int scaleX = 1024, scaleY = 1024;
	public Particle next;

	public Particle() {
	}

	public Particle(int life, int x, int y, int kind) {
		this.life = life;
		this.kind = kind;
		placeAt(x, y);
	}

	/**
	 * Places the point at rest.
	 */
	public void placeAt(int x, int y) {
		this.x = oldX = x;
		this.y = oldY = y;
	}

	/**
	 * Gives the point a displacement per step.
	 */
	public void setVel(int vx, int vy) {
		// The next step moves by x - oldX, so setting oldX this way makes it move by vx; e.g. x
		// 5120 and vx 1024 give oldX 4096, one pixel per step.
		oldX = x - vx;
		oldY = y - vy;
	}

	public void setScale(int sx, int sy) {
		scaleX = sx;
		scaleY = sy;
	}

	/**
	 * Restores what spawning a recycled particle does not set again.
	 */
	public void release() {
		scaleX = scaleY = 1024;
		forceX = forceY = 0;
		frame = frameDelay = 0;
	}

	/**
	 * Only x and y are copied, so the velocity x - oldX now also holds the jump to p.
	 */
	public void pinTo(Particle p) {
		x = p.x;
		y = p.y;
	}
}
