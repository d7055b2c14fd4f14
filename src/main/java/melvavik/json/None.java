package melvavik.json;

/**
 * Holds the value used to mark a missing value.
 *
 */
public interface None {
	/**
	 * Interface fields are implicitly final, so this cannot be reassigned.
	 */
	public static int none = -1; 
}
