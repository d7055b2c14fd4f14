package melvavik.configurations;

/**
 * Thrown when a property string cannot be converted to the type of its field.
 * It is unchecked, so callers that expect valid data need no try block.
 */
public class TransformationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what could not be transformed
	 */
	public TransformationException(String message) {
		super(message);
	}

	/**
	 * @param cause the error raised by the conversion
	 */
	public TransformationException(Throwable cause) {
		// The message becomes the cause's toString, so the conversion error shows through without
		// a message of its own.
		super(cause);
	}
}
