package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Makes a file of the given path.
 */
public class FileTransformer implements PropertyTransformer<File> {

	public static final FileTransformer SHARED_INSTANCE = new FileTransformer();

	@Override
	public File transform(String value, Field field, Object fieldOwner) throws TransformationException {
		// The path is neither trimmed nor checked, and the file need not exist; null throws.
		return new File(value);
	}

}
