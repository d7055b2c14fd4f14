package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

/**
 * Reads an int in decimal, or in hex with a "0x" prefix.
 */
public class IntegerTransformer implements PropertyTransformer<Integer> {

	public static final IntegerTransformer SHARED_INSTANCE = new IntegerTransformer();

	@Override
	public Integer transform(String value, Field field, Object fieldOwner) throws TransformationException {
		try {
			// decode also reads "#" hex and a leading "0" as octal, so "010" gives 8; values past
			// int range throw.
			return Integer.decode(value.trim());
		} catch (Exception e) {
			throw new TransformationException(e);
		}
	}

}
