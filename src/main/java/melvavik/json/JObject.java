package melvavik.json;

import melvavik.annotations.JSONCollection;
import melvavik.annotations.JSONField;
import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformFactory;
import melvavik.configurations.transformers.ObjectTransformer;
import melvavik.crypt.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class JObject {

  /**
   * Marker for the get or set method of a JSONField that excludes the field from storing or loading
   */
  public static final String METHOD_NONE = "**NONE**";

  /**
   * Caches, per class, only the JSONField fields that class itself declares; getFieldList joins
   * the superclass entries.
   */
  private static Map<Class<?>, Collection<Field>> _fields = new HashMap<Class<?>, Collection<Field>>();

  /**
   * Setter parameter types, tried in this order with the first match used: a setter overloaded for
   * float and String is called with float.
   */
  private static final Class<?>[] TYPES = {float.class, long.class, int.class, String.class};

  /**
   * Builds the field list for the object's class
   * @param o the object for which to build
   */
  private static void buildFieldList(Object o) {
    Class<?> cla = o.getClass();
    while (cla != Object.class) {
      if (!_fields.containsKey(cla)) {
	try {
	  Collection<Field> jFields = new ArrayList<Field>();
	  _fields.put(cla, jFields);
	  for (Field f : cla.getDeclaredFields()) {
	    if (f.isAnnotationPresent(JSONField.class)) {
	      jFields.add(f);
	    }
	  }
	} finally {
	  // Runs even when the scan throws, so the walk still reaches Object.
	  cla = cla.getSuperclass();
	}
      } else {
	cla = cla.getSuperclass();
      }
    }
  }

  /**
   * Convenience method that returns the list of fields annotated with the
   * JSONField annotation
   * @param cla the class for which to return the field list
   * @return the list of fields, or an empty collection if none found
   */
  private static Collection<Field> getFieldList(Class<?> cla) {

    ArrayList<Field> result = new ArrayList<Field>();

    // Returns subclass fields before superclass fields, and only for classes already cached, so
    // buildFieldList must run for the class first.
    while (cla != Object.class) {
      if (_fields.containsKey(cla)) {
	result.addAll(_fields.get(cla));
      }
      cla = cla.getSuperclass();
    }

    return result;

  }

  /**
   * A Serializable type that only the generic ObjectTransformer would take is kept as Base64 of
   * its serialized form
   * @param type the field's type
   * @return true when the field is stored serialized
   */
  private static boolean isSerialized(Class<?> type) {
    return Serializable.class.isAssignableFrom(type)
	&& TransformFactory.getTransformer(type) instanceof ObjectTransformer;
  }

  public static boolean load(Object o, String data) {
    return load(o, new JSONObject(data));
  }

  /**
   * Finds the specified method for the object with the specified signature
   * @param o the object whose method is to be returned
   * @param methodName the name of the method
   * @param type the Class's array of parameters
   * @return the method or null when not found
   */
  private static Method getMethod(Object o, String methodName, Class<?>... type) {
    Class<?> cls = o.getClass();
    // Searches declared methods, private ones included, from the runtime class upward; the most
    // derived declaration wins.
    while (cls != Object.class) {
      try {
	return cls.getDeclaredMethod(methodName, type);
      } catch (NoSuchMethodException ex) {
	// This class doesn't define the method, try the superclass
      } finally {
	cls = cls.getSuperclass();
      }
    }
    return null;
  }

  /**
   * Populates a specified object with data from a JSONObject
   * <br> your objects fields must have the JSONField annotation
   * <br> if you want full control over the set use the set method and the void return type
   * @param o the object to populate
   * @param json the JSONObject with the data
   *
   * @return true if succeeded
   */

  @SuppressWarnings( {"rawtypes", "unchecked"})
  public static boolean load(Object o, JSONObject json) {

    if (o == null) {
      return false;
    }

    buildFieldList(o);

    for (Field f : getFieldList(o.getClass())) {
      try {
	JSONField def = f.getAnnotation(JSONField.class);

	// No JSON setting for this one
	if (def.set().equals(METHOD_NONE)) {
	  continue;
	}


	// Get the JSON name for our field
	String cName = def.name();
	// Without a name, the key is the field's name, as store writes it
	if (cName.isEmpty()) {
	  // A name like "_count" becomes the key "count"; only one leading underscore is removed.
	  cName = f.getName().replaceFirst("^_", "");
	}
	if (!json.has(cName)) {
	  continue;
	}

	f.setAccessible(true);
	// Our default is a string
	Class<?> type = String.class;

	if (!def.set().isEmpty()) {
	  try {

	    Method m = null;
	    try {
	      for (Class<?> i : TYPES) {
		// Returns null when the method doesn't take this type
		m = getMethod(o, def.set(), i);
		if (m != null) {
		  type = i;
		  break;
		}
	      }
	    } catch (NumberFormatException e) {
	      // Number is not of what is expected use the last one type that is the String
	      m = getMethod(o, def.set(), type);
	    }


	    // If no setter takes any of TYPES, m is null here and the exception ends the load with
	    // false.
	    m.setAccessible(true);
	    Object result = null;
	    if (type == int.class) {
	      result = m.invoke(o, json.getInt(cName));
	    } else if (type == long.class) {
	      result = m.invoke(o, json.getLong(cName));
	    } else if (type == float.class) {
	      result = m.invoke(o, (float)json.getDouble(cName));
	    } else {
	      result = m.invoke(o, json.get(cName).toString());
	    }
	    // A setter that returns a value has that value written to the field; a void setter must
	    // set the field itself.
	    if (!m.getReturnType().toString().equals("void")) {
	      f.set(o, result);
	    }
	  } catch (Exception e) {
	    e.printStackTrace();
	    return false;
	  }
	}

	// field
	else {
	  Object field = f.get(o);
	  // Collections are filled in place, so the field must already hold a Collection or Map; a
	  // null one goes to the transformer branch.
	  if (field != null && f.isAnnotationPresent(JSONCollection.class)) {
	    Class<?> elemClass = f.getAnnotation(JSONCollection.class).elementClass();

	    JSONArray array = json.getJSONArray(cName);

	    String mapKey = f.getAnnotation(JSONCollection.class).mapKeyField();
	    Field k = null;
	    String keyField = "";

	    // When the array is a map
	    if (!mapKey.isEmpty()) {
	      // The key field must be declared on elemClass itself; an inherited one throws
	      // NoSuchFieldException and the load fails.
	      k = elemClass.getDeclaredField(mapKey);
	      k.setAccessible(true);
	      if (k.isAnnotationPresent(JSONField.class)) {
		// Only an explicit JSONField name is used as the key; without it keyField stays empty.
		keyField = k.getAnnotation(JSONField.class).name();
	      }

	    }

	    for (int i = 0; i < array.length(); i++) {


	      Object x = array.get(i);
	      if (x instanceof JSONObject) {

		JSONObject jobj = (JSONObject)x;

		if (field instanceof Map
		    && f.getAnnotation(JSONCollection.class).tryLoadExists()) {

		  if (keyField.isEmpty() || !jobj.has(keyField)) {
		    // Stops the whole array, not just this element.
		    break;
		  }

		  // If the key for the map exists
		  Object key = jobj.get(keyField);
		  // Lookup uses the parsed JSON value, so the map's keys must be equal to it, not just
		  // print the same.
		  Object easyLoad = ((Map)field).get(key);

		  if (easyLoad != null && easyLoad instanceof JObject) {
		    ((JObject)easyLoad).load(jobj);
		    continue;
		  }

		}

		Object elem = null;

		// Only public constructors are found; the first form fits inner classes that take the
		// owner object.
		try {
		  // Try the version with the reference constructor (only for inner classes)
		  elem = elemClass.getConstructor(o.getClass()).newInstance(o);
		} catch (Exception e2) {
		  // Try the normal version
		  elem = elemClass.newInstance();
		}

		// An element that fails to load is dropped without failing the outer load.
		if (load(elem, jobj)) {
		  if (field instanceof Collection<?>) {
		    ((Collection)field).add(elem);
		  } else if (field instanceof Map) {
		    k.setAccessible(true);
		    Object key = k.get(elem);
		    if (key != null) {
		      ((Map)field).put(key, elem);
		    }
		  }
		}
	      } else {
		break;
	      }

	    }
	  } else {
	    PropertyTransformer pt = TransformFactory.getTransformer(f);
	    // A Serializable type handled only by ObjectTransformer is read as Base64 of Java
	    // serialization, mirroring store.
	    if (pt != null && !isSerialized(f.getType())) {
	      // A string is in the json
	      f.set(o, pt.transform(json.get(cName).toString(), f, o));
	    } else if (Serializable.class.isAssignableFrom(f.getType())) {
	      ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(json.getString(cName)));
	      ObjectInputStream in = new ObjectInputStream(bis);
	      f.set(o, in.readObject());
	      in.close();
	      bis.close();
	    }
	  }
	}
      } catch (Exception e) {
	e.printStackTrace();
	// Any failing field ends the load: earlier fields keep their new values and onLoad is not
	// called.
	return false;
      }
    }

    if (o instanceof JObject) {
      ((JObject)o).onLoad();
    }

    return true;
  }

  public boolean load(JSONObject json) {
    return load(this, json);
  }

  @SuppressWarnings( {"rawtypes"})
  public static JObject store(Object o) {
    if (o == null) {
      return null;
    }
    // A Map is written as an array of its values; keys are dropped and load rebuilds them from
    // mapKeyField. Null entries are skipped.
    if (o instanceof Iterable || o instanceof Map) {
      JSONArray array = new JSONArray();
      Iterator iterator;
      if (o instanceof Map) {
	iterator = ((Map)o).values().iterator();
      } else {
	iterator = ((Iterable)o).iterator();
      }
      while (iterator.hasNext()) {
	Object x = iterator.next();
	if (x != null) {
	  array.put(store(x));
	}
      }
      return array;
    } else {
      buildFieldList(o);
      JObject root = new JSONObject();
      for (Field f : getFieldList(o.getClass())) {
	try {
	  JSONField annoField = f.getAnnotation(JSONField.class);

	  if (annoField.get().equals(METHOD_NONE)) {
	    continue;
	  }

	  String cName = annoField.name();
	  // When not initialized by the user
	  if (cName.isEmpty()) {
	    // Get rid of the leading underscore (if at all there)
	    cName = f.getName().replaceFirst("^_", "");
	  }
	  // Make sure we have this on
	  boolean access = f.isAccessible();
	  try {
	    f.setAccessible(true);
	    Object data = f.get(o);

	    // A getter's result replaces the field value; a null result is left out.
	    if (!annoField.get().isEmpty()) {
	      Method m = getMethod(o, annoField.get());
	      if (m != null) {
		m.setAccessible(true);
		data = m.invoke(o);
		if (data != null) {
		  root.put(cName, data);
		}
	      } else {
		throw new Exception("Method " + annoField.get() + " not found");
	      }
	    } else {
	      // Null fields are left out, so loading that text leaves them unchanged.
	      if (data == null) {
		continue;
	      }

	      // Arrays are stored as comma separated text
	      if (data.getClass().isArray()) {
		// For example int[]{1, 2, 3} gives "1,2,3"; an empty array gives "".
		String build = "";
		for (int i = 0; i < Array.getLength(data); i++) {
		  build += (build.isEmpty() ? "" : ",") + Array.get(data, i).toString();
		}
		root.put(cName, build);
	      } else if (data instanceof Iterable || data instanceof Map) {
		root.put(cName, store(data));
	      } else if (!isSerialized(f.getType())) {
		root.put(cName, data);
	      } else {
		if (data instanceof Serializable) {
		  ByteArrayOutputStream bos = new ByteArrayOutputStream();
		  ObjectOutputStream oos = new ObjectOutputStream(bos);
		  oos.writeObject(data);
		  oos.close();
		  root.put(cName, Base64.encodeBytes(bos.toByteArray()));
		  bos.close();
		}
	      }
	    }
	  } finally {
	    f.setAccessible(access);
	  }
	} catch (Exception e) {
	  e.printStackTrace();
	  // One failing field makes the whole object's store return null.
	  return null;
	}

      }

      return root;
    }

  }

  /**
   * Convenience method for load(JSONObject json)
   * @param jString string to load
   * @return true is it had success
   */
  public boolean load(String jString) {
    try {
      return load(new JSONObject(jString));
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
  }

  public JObject store() {
    return store(this);
  }

  /**
   * Hook for subclasses; not called by store
   */
  protected void onStore() {

  }

  /**
   * Triggers a call to it after the load of annotated fields is complete
   */
  protected void onLoad() {

  }


  public abstract Object get(int index);


  public abstract JObject put(int index, Object value);

  public abstract JObject put(String key, Object value);

  public abstract int length();


  @Override
  /**
   * Some debug info, or a JSON String representation
   */
  public abstract String toString();


}
