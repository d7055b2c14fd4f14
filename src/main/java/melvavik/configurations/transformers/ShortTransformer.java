package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

/**
 * Reads a short in decimal, or in hex with a "0x" prefix.
 */
public class ShortTransformer implements PropertyTransformer<Short> {

	public static final ShortTransformer SHARED_INSTANCE = new ShortTransformer();

	@Override
	public Short transform(String value, Field field, Object fieldOwner) throws TransformationException {
		try {
			// Values outside -32768..32767 throw rather than wrap, so "0xFFFF" fails instead of
			// giving -1.
			return Short.decode(value.trim());
		} catch (Exception e) {
			throw new TransformationException(e);
		}
	}

}
