package melvavik.configurations;

import melvavik.configurations.transformers.BooleanTransformer;
import melvavik.configurations.transformers.ByteArrayTransformer;
import melvavik.configurations.transformers.ByteTransformer;
import melvavik.configurations.transformers.CharTransformer;
import melvavik.configurations.transformers.ClassTransformer;
import melvavik.configurations.transformers.DoubleTransformer;
import melvavik.configurations.transformers.EnumTransformer;
import melvavik.configurations.transformers.FileTransformer;
import melvavik.configurations.transformers.FloatArrayTransformer;
import melvavik.configurations.transformers.FloatTransformer;
import melvavik.configurations.transformers.InetSocketAddressTransformer;
import melvavik.configurations.transformers.IntArrayTransformer;
import melvavik.configurations.transformers.IntegerTransformer;
import melvavik.configurations.transformers.LongTransformer;
import melvavik.configurations.transformers.ObjectTransformer;
import melvavik.configurations.transformers.RectangleTransformer;
import melvavik.configurations.transformers.ShortTransformer;
import melvavik.configurations.transformers.StringArrayTransformer;
import melvavik.configurations.transformers.StringTransformer;
import melvavik.configurations.transformers.TIntStringMapTransformer;
import melvavik.geometry.Rect;

import gnu.trove.map.TIntObjectMap;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class Factory to transform property string to the class type of the field of the property.
 *
 */
public class TransformFactory {

	/** The registered transformers by class. */
	private static Map<Class<?>, PropertyTransformer<?>> _transformers = new HashMap<>();

	static {
		//Register customized array transformers
		registerTransformer(String[].class, StringArrayTransformer.SHARED_INSTANCE);
		// These entries are found by exact key; unlisted types fall through to the assignability
		// scan below.
		registerTransformer(int[].class, IntArrayTransformer.SHARED_INSTANCE);
		registerTransformer(float[].class, FloatArrayTransformer.SHARED_INSTANCE);

		//Generic transformer for if no more appropriate transformers have been found
		registerTransformer(Object.class, ObjectTransformer.SHARED_INSTANCE);

		//Transformer for int keyed maps of strings
		registerTransformer(TIntObjectMap.class, new TIntStringMapTransformer());

		//Generic byte array transformer
		registerTransformer(byte[].class, new ByteArrayTransformer());

		// Registration order doesn't matter: exact hits come first, and the fallback scan takes
		// Object last.
		registerTransformer(Rect.class, new RectangleTransformer());
	}

	/**
	 * Gets the Transformer of the field, this method is supposed to have a transformer
	 * to transform the data.
	 *
	 * @param f the field
	 * @return the transformer
	 * @throws TransformationException the transformation exception
	 */
	public static PropertyTransformer<?> getTransformer(Field f) throws TransformationException {

		return getTransformer(f.getType());
	}

	/**
	 * Gets the Transformer of the class, this method is supposed to have a transformer
	 * to transform the data.
	 *
	 * @param clazzToTransform the class to transform
	 * @return the transformer
	 * @throws TransformationException the transformation exception
	 */
	public static PropertyTransformer<?> getTransformer(Class<?> clazzToTransform) throws TransformationException {

		PropertyTransformer<?> transformer = null;

		// Boxed and primitive types share one transformer, so checking them here means they never
		// need registering.
		if (clazzToTransform == Boolean.class || clazzToTransform == boolean.class )
			transformer = BooleanTransformer.SHARED_INSTANCE;
		else if (clazzToTransform == Byte.class || clazzToTransform == byte.class)
			transformer = ByteTransformer.SHARED_INSTANCE;
		else if (clazzToTransform == Character.class || clazzToTransform == char.class)
			transformer = CharTransformer.SHARED_INSTANCE;
		else if (clazzToTransform == Double.class || clazzToTransform == double.class)
			transformer = DoubleTransformer.SHARED_INSTANCE;
		else if (clazzToTransform == Float.class || clazzToTransform == float.class)
			transformer = FloatTransformer.SHARED_INSTANCE;
		else if (clazzToTransform == Integer.class || clazzToTransform == int.class)
			transformer = IntegerTransformer.SHARED_INSTANCE;
		else if (clazzToTransform == Long.class || clazzToTransform == long.class)
			transformer = LongTransformer.SHARED_INSTANCE;
		else if (clazzToTransform == Short.class || clazzToTransform == short.class)
			transformer = ShortTransformer.SHARED_INSTANCE;
		else if (clazzToTransform == String.class)
			transformer = StringTransformer.SHARED_INSTANCE;
		else if (clazzToTransform.isEnum())
			transformer = EnumTransformer.SHARED_INSTANCE;
		else if (clazzToTransform == File.class)
			transformer = FileTransformer.SHARED_INSTANCE;
		else if (InetSocketAddress.class.isAssignableFrom(clazzToTransform))
			transformer = InetSocketAddressTransformer.SHARED_INSTANCE;
		else if (clazzToTransform == Class.class)
			transformer = ClassTransformer.SHARED_INSTANCE;
		else if (_transformers.containsKey(clazzToTransform))
			transformer = _transformers.get(clazzToTransform);
		else {
			// A registered supertype wins over the generic Object entry, which is taken only when
			// no other matches; the throw below is reached only if that entry is removed.
			for (Class<?> clazz : _transformers.keySet())
				if (clazz != Object.class && clazz.isAssignableFrom(clazzToTransform))
					return _transformers.get(clazz);
			if (_transformers.containsKey(Object.class))
				return _transformers.get(Object.class);
			
			throw new TransformationException("No transformer registred for class " + clazzToTransform.getName());
		}

		return transformer;
	}

	/**
	 * Register a Transformer for a specified class.
	 *
	 * @param clazz the class
	 * @param transformer the transformer
	 */
	public static void registerTransformer(Class<?> clazz, PropertyTransformer<?> transformer) {
		
		// Registering a class again replaces its previous transformer.
		_transformers.put(clazz, transformer);
	}
}
