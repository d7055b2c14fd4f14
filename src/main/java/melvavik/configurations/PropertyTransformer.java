package melvavik.configurations;

import java.lang.reflect.Field;

/**
 * This interface transform a String into a Object of type T.
 * @param <T> the type of the object transformed.
 */
public interface PropertyTransformer<T> {
	
	/**
	 * Transform a String to <T>
	 * @param value the string data to transform
	 * @param field the field associated with the property
	 * @param instance the instance parent of the field
	 * @return the transformed data result
	 * @throws TransformationException if the data cannot be converted to <T>
	 */
	public T transform(String value, Field field, Object instance) throws TransformationException;
}
