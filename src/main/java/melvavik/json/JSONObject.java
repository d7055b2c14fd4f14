package melvavik.json;

/**
 * An unordered set of name/value pairs, parsed from and printed as JSON text. Nested objects and
 * arrays read back as {@link JSONObject} and {@link JSONArray}. The parsing and printing is done by
 * <code>org.json</code> underneath.
 */
public class JSONObject extends JObject {

	private final org.json.JSONObject _object;

	/**
	 * Makes an empty object.
	 */
	public JSONObject() {
		_object = new org.json.JSONObject();
	}

	/**
	 * Parses the JSON text of an object.
	 * @throws JSONException when the text is not a JSON object
	 */
	public JSONObject(String text) {
		try {
			_object = new org.json.JSONObject(text);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Shares the given object, so wrappers made by get see and make the same changes.
	 */
	JSONObject(org.json.JSONObject object) {
		_object = object;
	}

	/**
	 * Gives the library's classes for org.json's objects and arrays.
	 */
	static Object wrap(Object value) {
		// org.json nests its own classes; each read wraps them anew, over the same data.
		if (value instanceof org.json.JSONObject)
			return new JSONObject((org.json.JSONObject) value);
		if (value instanceof org.json.JSONArray)
			return new JSONArray((org.json.JSONArray) value);
		return value;
	}

	/**
	 * Gives org.json's objects and arrays for the library's classes.
	 */
	static Object unwrap(Object value) {
		// Without this, org.json would hold the wrapper as an unknown object rather than as nested
		// JSON.
		if (value instanceof JSONObject)
			return ((JSONObject) value)._object;
		if (value instanceof JSONArray)
			return ((JSONArray) value).array();
		return value;
	}

	public boolean has(String key) {
		return _object.has(key);
	}

	/**
	 * A read of org.json's object, which may throw its checked exception.
	 */
	private interface Read<T> {
		T from(org.json.JSONObject object) throws org.json.JSONException;
	}

	private <T> T read(Read<T> read) {
		try {
			// Turns org.json's exception into this library's, keeping the cause and its message.
			return read.from(_object);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * @throws JSONException when there is no such key
	 */
	public Object get(final String key) {
		// A JSON null comes back as org.json's NULL, which is neither null nor a JSONObject.
		return wrap(read(o -> o.get(key)));
	}

	public String getString(final String key) {
		return read(o -> o.getString(key));
	}

	public int getInt(final String key) {
		return read(o -> o.getInt(key));
	}

	public long getLong(final String key) {
		return read(o -> o.getLong(key));
	}

	public double getDouble(final String key) {
		return read(o -> o.getDouble(key));
	}

	public boolean getBoolean(final String key) {
		return read(o -> o.getBoolean(key));
	}

	/**
	 * @throws JSONException when the value is missing or not an array
	 */
	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (!(value instanceof JSONArray))
			throw new JSONException("Value of " + key + " is not a JSONArray");
		return (JSONArray) value;
	}

	/**
	 * @throws JSONException when the value is missing or not an object
	 */
	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		if (!(value instanceof JSONObject))
			throw new JSONException("Value of " + key + " is not a JSONObject");
		return (JSONObject) value;
	}

	/**
	 * Puts the value under the key; a null value removes the key.
	 */
	@Override
	public JSONObject put(final String key, final Object value) {
		// Goes through read only to convert org.json's exception, thrown for example on NaN or an
		// infinite number; the returned object is dropped.
		read(o -> o.put(key, unwrap(value)));
		return this;
	}

	/**
	 * The value under the key that is the index's decimal text.
	 */
	@Override
	public Object get(int index) {
		// On an object, get(3) reads key "3", so code can treat objects and arrays alike through
		// JObject.
		return get(String.valueOf(index));
	}

	/**
	 * Puts the value under the key that is the index's decimal text.
	 */
	@Override
	public JSONObject put(int index, Object value) {
		return put(String.valueOf(index), value);
	}

	@Override
	public int length() {
		return _object.length();
	}

	@Override
	public String toString() {
		return _object.toString();
	}
}
