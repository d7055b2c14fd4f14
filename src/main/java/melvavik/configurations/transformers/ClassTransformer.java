package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

/**
 * Loads the class of the given full name.
 */
public class ClassTransformer implements PropertyTransformer<Class<?>> {

	public static final ClassTransformer SHARED_INSTANCE = new ClassTransformer();

	@Override
	public Class<?> transform(String value, Field field, Object fieldOwner) throws TransformationException {
		try {
			// forName uses this class's loader and runs the loaded class's static initializers; an
			// unknown name comes back wrapped.
			return Class.forName(value.trim());
		} catch (Exception e) {
			throw new TransformationException(e);
		}
	}

}
