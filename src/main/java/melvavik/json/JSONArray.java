package melvavik.json;

/**
 * An ordered sequence of values, parsed from and printed as JSON text. Nested objects and arrays
 * read back as {@link JSONObject} and {@link JSONArray}.
 */
public class JSONArray extends JObject {

	private final org.json.JSONArray _array;

	/**
	 * Makes an empty array.
	 */
	public JSONArray() {
		_array = new org.json.JSONArray();
	}

	/**
	 * Parses the JSON text of an array.
	 * @throws JSONException when the text is not a JSON array
	 */
	public JSONArray(String text) {
		try {
			_array = new org.json.JSONArray(text);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Shares the given array instead of copying it, so changes through either are seen by both.
	 */
	JSONArray(org.json.JSONArray array) {
		_array = array;
	}

	org.json.JSONArray array() {
		return _array;
	}

	/**
	 * @throws JSONException when the index is out of range
	 */
	@Override
	public Object get(int index) {
		try {
			// Nested values get a fresh wrapper on each read, but writes through it reach this
			// array.
			return JSONObject.wrap(_array.get(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * @throws JSONException when the value is missing or not an object
	 */
	public JSONObject getJSONObject(int index) {
		Object value = get(index);
		if (!(value instanceof JSONObject))
			throw new JSONException("Value at " + index + " is not a JSONObject");
		return (JSONObject) value;
	}

	/**
	 * Appends the value at the end.
	 */
	public JSONArray put(Object value) {
		_array.put(JSONObject.unwrap(value));
		return this;
	}

	/**
	 * Sets the value at the index, padding the array with nulls up to it.
	 */
	@Override
	public JSONArray put(int index, Object value) {
		try {
			// org.json throws for a negative index; a large one fills every gap with null.
			_array.put(index, JSONObject.unwrap(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	/**
	 * Sets the value at the index that the key gives in decimal.
	 * @throws JSONException when the key is not a number
	 */
	@Override
	public JSONArray put(String key, Object value) {
		try {
			// parseInt takes "+3" but not " 3" or "0x3"; a negative key fails as an index.
			return put(Integer.parseInt(key), value);
		} catch (NumberFormatException e) {
			throw new JSONException(e);
		}
	}

	@Override
	public int length() {
		return _array.length();
	}

	@Override
	public String toString() {
		return _array.toString();
	}
}
