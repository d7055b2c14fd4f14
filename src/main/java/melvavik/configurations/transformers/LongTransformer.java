package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

/**
 * Reads a long in decimal, or in hex with a "0x" prefix.
 */
public class LongTransformer implements PropertyTransformer<Long> {

	public static final LongTransformer SHARED_INSTANCE = new LongTransformer();

	@Override
	public Long transform(String value, Field field, Object fieldOwner) throws TransformationException {
		try {
			// A trailing "L" is not accepted; "010" reads as octal 8, and "-0x10" as -16.
			return Long.decode(value.trim());
		} catch (Exception e) {
			throw new TransformationException(e);
		}
	}

}
