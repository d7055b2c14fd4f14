/*
 * Parses a comma-separated list of bytes into a byte[]. An item that starts with 0x is read as hex
 * and any other item as decimal. A null or empty value keeps the field's current array instead.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class ByteArrayTransformer implements PropertyTransformer<byte[]> {

	@Override
	public byte[] transform(String value, Field field, Object fieldOwner) throws TransformationException {
		byte[] result;
		if(value == null || value.isEmpty()) {
			result = null;
			if(field != null) {
				try {
					// Reading the field's current value lets a blank setting leave it unchanged.
					// An access failure falls back to null.
					result = (byte[])field.get(fieldOwner);
				} catch (IllegalAccessException e) {
					result = null;
				}
			}
		} else {
			String[] v = value.split(",");
			result = new byte[v.length];
			for(int i=0; i<v.length; i++) {
				try {
					v[i] = v[i].trim();
					// An item that fails to parse becomes 0 instead of aborting the list. For
					// example, "0x1F, 0x80, 7" gives {31, 0, 7}, because 0x80 is 128, which is
					// above Byte.MAX_VALUE.
					result[i] = Byte.parseByte(v[i].replace("0x", ""), v[i].startsWith("0x") ? 16 : 10);
				} catch (NumberFormatException e) {
					result[i] = 0;
				}
			}
		}
		return result;
	}

}
