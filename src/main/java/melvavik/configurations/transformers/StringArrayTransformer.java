/*
 * Splits the value on commas into a String[] without trimming the items.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class StringArrayTransformer implements PropertyTransformer<String[]> {

	public static final StringArrayTransformer SHARED_INSTANCE = new StringArrayTransformer();

	@Override
	public String[] transform(String value, Field field, Object fieldOwner)
			throws TransformationException {
		// String.split drops trailing empty items, so "a,b,," gives two elements, while "" gives a
		// single empty string.
		return value.split(",");
	}

}
