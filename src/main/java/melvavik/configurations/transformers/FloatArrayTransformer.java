/*
 * Parses a comma-separated list into a float[] with one slot per comma-separated item.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class FloatArrayTransformer implements PropertyTransformer<float[]> {

	public static final FloatArrayTransformer SHARED_INSTANCE = new FloatArrayTransformer();

	@Override
	public float[] transform(String value, Field field, Object fieldOwner)
			throws TransformationException {
		String[] v = value.split(",");
		float[] result = new float[v.length];
		for(int i=0; i<v.length; i++) {
			try {
				// An unparsable item leaves its slot at the default 0.0, so "1.5,x,2" gives {1.5,
				// 0.0, 2.0}.
				result[i] = Float.parseFloat(v[i].trim());
			} catch(NumberFormatException e) {
			}
		}
		return result;
	}

}
