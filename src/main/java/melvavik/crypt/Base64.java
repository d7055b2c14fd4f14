package melvavik.crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base64 text of bytes and of serialized objects. Errors come back as unchecked exceptions.
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		// The text has no line breaks; decode reads it as well as wrapped text.
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * @throws IllegalArgumentException when the text is not Base64
	 */
	public static byte[] decode(String s) {
		// The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
		// text decodes too.
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	/**
	 * Serializes the object and encodes the bytes.
	 * @throws IllegalArgumentException when the object cannot be serialized
	 */
	public static String encodeObject(Serializable object) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			// Closing flushes the object stream's buffer; reading bos before this could miss the
			// end of the data.
			oos.close();
			return encodeBytes(bos.toByteArray());
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Decodes and deserializes what {@link #encodeObject(Serializable)} made.
	 * @throws IllegalArgumentException when the text holds no readable object
	 */
	public static Object decodeToObject(String s) {
		try {
			// The stream header is read here, so text that holds no serialized data fails before
			// readObject.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decode(s)));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
