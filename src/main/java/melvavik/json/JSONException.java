package melvavik.json;

/**
 * Thrown on JSON text that cannot be parsed, a missing key or a value of another type. It is
 * unchecked, so data known to be valid needs no try block.
 */
public class JSONException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(Throwable cause) {
		// Copies the cause's message so callers see it without unwrapping; a null cause throws
		// NullPointerException.
		super(cause.getMessage(), cause);
	}
}
