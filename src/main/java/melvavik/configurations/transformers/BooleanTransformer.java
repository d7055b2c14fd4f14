package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

/**
 * Reads "true" in any case as true, anything else as false.
 */
public class BooleanTransformer implements PropertyTransformer<Boolean> {

	public static final BooleanTransformer SHARED_INSTANCE = new BooleanTransformer();

	@Override
	public Boolean transform(String value, Field field, Object fieldOwner) throws TransformationException {
		// Surrounding spaces are ignored, and "yes" or "1" read as false, never as an error.
		return Boolean.parseBoolean(value.trim());
	}

}
