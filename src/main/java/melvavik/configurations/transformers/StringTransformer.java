package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

/**
 * Keeps the text as it is.
 */
public class StringTransformer implements PropertyTransformer<String> {

	public static final StringTransformer SHARED_INSTANCE = new StringTransformer();

	@Override
	public String transform(String value, Field field, Object fieldOwner) throws TransformationException {
		// No trimming here, unlike the number transformers: leading and trailing spaces stay in
		// the value.
		return value;
	}

}
