package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

/**
 * Reads a byte in decimal, or in hex with a "0x" prefix.
 */
public class ByteTransformer implements PropertyTransformer<Byte> {

	public static final ByteTransformer SHARED_INSTANCE = new ByteTransformer();

	@Override
	public Byte transform(String value, Field field, Object fieldOwner) throws TransformationException {
		try {
			// decode also takes "#" hex, a sign, and a leading "0" as octal; values outside
			// -128..127 throw.
			return Byte.decode(value.trim());
		} catch (Exception e) {
			throw new TransformationException(e);
		}
	}

}
