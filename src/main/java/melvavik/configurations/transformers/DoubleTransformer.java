package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

/**
 * Reads a decimal number.
 */
public class DoubleTransformer implements PropertyTransformer<Double> {

	public static final DoubleTransformer SHARED_INSTANCE = new DoubleTransformer();

	@Override
	public Double transform(String value, Field field, Object fieldOwner) throws TransformationException {
		try {
			// Unlike the integer transformers, "0x10" is rejected here; exponents, "NaN" and
			// "Infinity" are read instead.
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			throw new TransformationException(e);
		}
	}

}
