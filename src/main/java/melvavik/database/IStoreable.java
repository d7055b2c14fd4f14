package melvavik.database;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Simple interface for data holder, which forced to implements data storing operations<br>
 * 
 */
public interface IStoreable
{
	/**
	 * Loads data from ResultSet
	 * 
	 * @param rs
	 *            - ResultSet from which implementer retrieve data
	 * @return {@link true} if successfully
	 */
	boolean load(ResultSet rs);

	/**
	 * Remove data from <b>con</b> data source in which data was stored before
	 * 
	 * @param con
	 * @return {@link true} if successfully
	 */
	boolean remove(Connection con);

	/**
	 * Store data in <b>con</b> data source
	 * 
	 * @param con
	 * @return {@link true} if successfully
	 */
	boolean store(Connection con);
}
