/*
 * Parses a comma-separated list into an int[], appending each item that parses through
 * ArrayUtils.add.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;
import melvavik.utils.ArrayUtils;

import java.lang.reflect.Field;

public class IntArrayTransformer implements PropertyTransformer<int[]> {
	
	public static final IntArrayTransformer SHARED_INSTANCE = new IntArrayTransformer();

	@Override
	public int[] transform(String value, Field field, Object fieldOwner)
			throws TransformationException {
		int[] result = new int[0];
		for(String s : value.split(",")) {
			try {
				// Unlike the float list, a bad item is skipped rather than zeroed, so "1,x,3"
				// gives {1, 3}.
				result = ArrayUtils.add(result, Integer.parseInt(s.trim()));
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

}
