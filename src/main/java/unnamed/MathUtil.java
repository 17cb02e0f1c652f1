package unnamed;

import java.util.Random;

/**
 * Fixed-point helpers (1024 = 1.0) and random numbers.
 */
public final class MathUtil {
	private static final Random random = new Random();

	public static int fixed(int n) {
		return n << 10;
	}

	/**
	 * a / b in fixed point.
	 */
	public static int ratio(int a, int b) {
		// Shifted as long so a large a does not overflow before the division. b of 0 throws
		// ArithmeticException.
		return (int) (((long) a << 10) / b);
	}

	public static int length(int dx, int dy) {
		// Squares are summed as long to avoid int overflow, and the root is rounded to the nearest
		// integer.
		return (int) (Math.sqrt((double) ((long) dx * dx + (long) dy * dy)) + 0.5);
	}

	/**
	 * 2^20 / length, so (d * inverseLength) >> 10 scales d to a length of 1024. 0 for a zero
	 * vector.
	 */
	public static int inverseLength(int dx, int dy) {
		long len = length(dx, dy);
		// Rounded to the nearest. Example: length 5 gives 209715.
		return len == 0 ? 0 : (int) (((1L << 20) + (len >> 1)) / len);
	}

	public static int dot(int ax, int ay, int bx, int by) {
		// The products are int, so inputs above about 46340 in size overflow.
		return (ax * bx + ay * by) >> 10;
	}

	/**
	 * Uniform between a and b, both included, in either order.
	 */
	public static int randomRange(int a, int b) {
		int min = Math.min(a, b);
		// The bound is at least 1, so equal a and b return a.
		return min + random.nextInt(Math.abs(b - a) + 1);
	}

	/**
	 * Uniform from a up to, but not including, b.
	 */
	public static int randomInt(int a, int b) {
		// b must be greater than a.
		return a + random.nextInt(b - a);
	}
}
