/*
 * Builds a Rect from up to four comma-separated integers in the order x, y, width, height. Missing
 * trailing positions keep Rect's defaults, empty ones are set to 0, and items past the fourth are
 * ignored.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;
import melvavik.geometry.Rect;

import java.lang.reflect.Field;

public class RectangleTransformer implements PropertyTransformer<Rect> {

	@Override
	public Rect transform(String value, Field field, Object fieldOwner)
			throws TransformationException {
		Rect r = new Rect();
		String[] v = value.split(",");
		for(int i=0; i<v.length; i++) {
			switch(i) {
				// Items are not trimmed, so " 5" throws NumberFormatException out of the method,
				// while "10,,30" sets y to 0.
				case 0 : r.setX(v[i].length()>0 ? Integer.parseInt(v[i]) : 0); break;
				case 1 : r.setY(v[i].length()>0 ? Integer.parseInt(v[i]) : 0); break;
				case 2 : r.setWidth(v[i].length()>0 ? Integer.parseInt(v[i]) : 0); break;
				case 3 : r.setHeight(v[i].length()>0 ? Integer.parseInt(v[i]) : 0); break;
			}
		}
		return r;
	}

}
