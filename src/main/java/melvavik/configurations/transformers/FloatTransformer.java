package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

/**
 * Reads a decimal number.
 */
public class FloatTransformer implements PropertyTransformer<Float> {

	public static final FloatTransformer SHARED_INSTANCE = new FloatTransformer();

	@Override
	public Float transform(String value, Field field, Object fieldOwner) throws TransformationException {
		try {
			// Text past float's range gives infinity, not an error; "0x10" without a "p" exponent
			// is rejected.
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			throw new TransformationException(e);
		}
	}

}
