/*
 * Resolves a text value to a constant of the field's enum type. It first matches by ordinal when
 * the text is an integer, then by case-insensitive name, and returns null when nothing matches.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class EnumTransformer implements PropertyTransformer<Enum<?>> {

	public static final EnumTransformer SHARED_INSTANCE = new EnumTransformer();

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public Enum<?> transform(String value, Field field, Object fieldOwner)
			throws TransformationException {
		Class<?> type = field.getType();
		try {
			Class<? extends Enum> enumType = (Class<? extends Enum>)type;
			try {
				// A number with no matching ordinal, such as "9" for a three-constant enum, falls
				// through to the name search and then to null.
				int val = Integer.parseInt(value);
				for(Enum e : enumType.getEnumConstants()) {
					if(e.ordinal() == val) {
						return e;
					}
				}
			} catch (NumberFormatException e) { }
			for(Enum e : enumType.getEnumConstants()) {
				if(e.name().toUpperCase().equals(value.toUpperCase())) {
					return e;
				}
			}
			return null;
		} catch(Exception e) {
			throw new TransformationException(e);
		}
	}

}
