package melvavik.utils;

import java.util.Arrays;

/**
 * Static helpers for primitive arrays.
 */
public class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * Returns a new array with the value appended to the end of the given one.
	 */
	public static int[] add(int[] array, int value) {
		// copyOf pads with 0, then the last slot is set; the given array is never changed.
		int[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = value;
		return result;
	}
}
