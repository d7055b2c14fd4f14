package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

/**
 * Takes the single character of the value; any other length is an error.
 */
public class CharTransformer implements PropertyTransformer<Character> {

	public static final CharTransformer SHARED_INSTANCE = new CharTransformer();

	@Override
	public Character transform(String value, Field field, Object fieldOwner) throws TransformationException {
		// Unlike the number transformers this does not trim, so " a" with its space is rejected,
		// as is null.
		if (value == null || value.length() != 1)
			throw new TransformationException("Not a single character: " + value);
		return value.charAt(0);
	}

}
