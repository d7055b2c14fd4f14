package melvavik.utils;

import java.util.Random;

/**
 * Shared source of random numbers.
 */
public class Rnd {

	private static final Random RANDOM = new Random();

	private Rnd() {
	}

	/**
	 * Returns a random number from min to max, both included.
	 */
	public static int get(int min, int max) {
		// max below min throws, as does the full int range, which overflows.
		return min + RANDOM.nextInt(max - min + 1);
	}
}
