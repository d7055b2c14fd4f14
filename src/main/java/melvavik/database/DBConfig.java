package melvavik.database;

/**
 * Simple holder for database configuration
 *
 */
public interface DBConfig
{
	/**
	 * JDBC Driver
	 * @return
	 */
	String getDataBaseDriver();

	/**
	 * URL connection String
	 * @return
	 */
	String getDataBaseURL();

	/**
	 * Login
	 * @return
	 */
	String getDataBaseLogin();

	/**
	 * Password
	 * @return
	 */
	String getDataBasePassword();
}
