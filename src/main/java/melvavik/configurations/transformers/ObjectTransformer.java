/*
 * Loads a JObject or Externalizable field value from text. It reuses the object already in the
 * field when there is one and otherwise creates one with the type's no-argument constructor. A
 * JObject is filled by load with the raw text. An Externalizable reads the Base64-decoded bytes
 * through an ObjectInputStream. Any other field type yields null. The single shared instance is
 * the only one, since the constructor is private.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;
import melvavik.crypt.Base64;
import melvavik.json.JObject;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

public class ObjectTransformer implements PropertyTransformer<Object> {

	public static final ObjectTransformer SHARED_INSTANCE = new ObjectTransformer();
	
	private ObjectTransformer() {
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public Object transform(String value, Field field, Object fieldOwner)
			throws TransformationException {
		Object result = null;
		Class type = field.getType();
		try {
			if(JObject.class.isAssignableFrom(type)) {
				JObject object=null;
				result = null;
				if(fieldOwner!=null) {
					result =
							(object = (JObject)field.get(fieldOwner));
				}
				if(result==null) {
					result = (object=(JObject)type.newInstance());
				}
				// object is assigned together with result in both branches above, so it refers to
				// the instance that is returned.
				object.load(value);
			} else if(Externalizable.class.isAssignableFrom(type)) {
				Externalizable externalizable = null;
				// The stream is opened before the instance is chosen, so bad Base64 or a missing
				// stream header fails before the field's object is read or created.
				ObjectInputStream ois = new ObjectInputStream(
							new ByteArrayInputStream(
								Base64.decode(value)));
				try {
					result = null;
					if(fieldOwner!=null) {
						result = (externalizable = (Externalizable)field.get(fieldOwner));
					}
					if(result==null) {
						result = (externalizable = (Externalizable)type.newInstance());
					}
					externalizable.readExternal(ois);
				} finally {
					ois.close();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// The caller keeps the field's value instead of writing null over it.
			throw new TransformationException(e);
		}
		return result;
	}

}
