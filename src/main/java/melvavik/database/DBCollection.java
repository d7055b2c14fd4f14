/*
 * Keeps DBObject elements in a list and passes store and remove on to each element over one shared
 * connection. load fills the list from a result set, one element per row, making each element from
 * the stored class by reflection or through constructElement. clear and remove(Object) also remove
 * elements from the database, not only from the list.
 */
package melvavik.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Implements list that holds {@link DBObject} objects.
 * 
 */
public class DBCollection<E extends DBObject> extends ArrayList<E> implements IStoreable
{
	private static final long serialVersionUID = -563779357529372612L;
	private Class<E> _instanceClass;

	/**
	 * Constructs this holder
	 */
	public DBCollection()
	{
	}

	/**
	 * @param clazz
	 *            - class used to instantiate loaded elements
	 */
	public DBCollection(Class<E> clazz)
	{
		_instanceClass = clazz;
	}

	@Override
	public boolean store(Connection con)
	{
		for (E e : this)
			e.store(con);

		return true;
	}

	@Override
	public boolean remove(Connection con)
	{
		for (E e : this)
			e.remove(con);

		// The list is emptied only after every element was given the remove call on con.
		super.clear();
		return true;
	}

	@Override
	public boolean load(ResultSet rs)
	{
		boolean result = false;
		try
		{
			// The do-while reads the current row before advancing, so rs must already sit on the
			// first row; any exception, reflection failures included, ends the loop with result
			// false, and rows read so far stay added.
			do
			{
				E o;
				if (_instanceClass != null)
					o = _instanceClass.newInstance();
				else
					o = constructElement(rs);

				if (o != null && o.load(rs))
					add(o);

			}
			while (rs.next());
			result = true;
		}
		catch (Exception e)
		{}
		return result;
	}

	@Override
	public boolean remove(Object o)
	{
		boolean result;
		if (super.remove(o))
		{
			((DBObject) o).remove();

			result = true;
		}
		else
			result = false;

		return result;
	}

	/**
	 * Removes all objects from database and from this holder
	 */
	@Override
	public void clear()
	{
		try
		{
			Connection con = DatabaseFactory.getBaseFactory().getConnection();
			try
			{
				remove(con);
			}
			finally
			{
				con.close();
			}
		}
		catch (SQLException e)
		{}
	}

	/**
	 * Returns null unless overridden, so without a class every row is skipped.
	 */
	protected E constructElement(ResultSet rs)
	{
		return null;
	}
}
