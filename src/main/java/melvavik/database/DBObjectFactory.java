/*
 * Loads DBObject rows for a named factory whose data source is described in dao.xml in the config
 * folder. The static block parses that file once, at class initialization, into a map keyed by
 * factory name. Each subclass constructor looks up its own entry. load() then builds a SELECT over
 * the entry's table or uses its query, and binds every parameter as a string taken from
 * getQueryParameter. It turns each row into an element and passes each loaded one to onLoad.
 */
package melvavik.database;

import melvavik.annotations.XmlField;
import melvavik.configurations.ConfigFile;
import melvavik.data.xml.base.XMLFile;
import melvavik.data.xml.base.XMLObject;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;

/**
 * Usual factory class for {@link DBObject} construction with loading that objects from database.<br>
 * Extending class must have an constructor that calls super(factoryName, elementClass) constructor and onLoad(E object) override as minimum requirement.
 *
 */
public abstract class DBObjectFactory<E extends DBObject>
{
	/**
	 * Filled only by Loader during static initialization, with one entry per name; a later entry
	 * with the same name replaces the earlier one.
	 */
	private static Map<String, DBObjectFactoryInfo> _infos = new HashMap<>();
	private DBObjectFactoryInfo _info;
	private final Class<E> _clazz;

	static
	{
		new Loader().load();
	}

	protected DBObjectFactory(String factoryName, Class<E> elementClass)
	{
		this._info = _infos.get(factoryName);
		_clazz = elementClass;
		if (_info == null)
			System.err.println("Can't find defenition for DBObject factory '" + factoryName + "'. Check  your " + ConfigFile.CONFIG_FOLDER
					+ "dao.xml");
	}

	public void load()
	{
		if (_info != null)
		{
			String SQL;
			// A table takes precedence over a query when both are given.
			if (_info._table != null)
				SQL = "SELECT * FROM " + _info._table;
			else
				SQL = _info._query;

			if (SQL == null)
				System.err.println("No data source defined for factory '" + _info._name + "\"");
			else
			{
				try
				{

					PreparedStatement stm = DatabaseFactory.getBaseFactory().getConnection().prepareStatement(SQL);
					// JDBC parameters are numbered from 1, so a query with two markers asks
					// getQueryParameter for 1 and then 2.
					for (int i = 0; i < stm.getParameterMetaData().getParameterCount(); i++)
						stm.setString(i + 1, getQueryParameter(i + 1));
					ResultSet rs = stm.executeQuery();
					try
					{
						while (rs.next())
						{
							try
							{
								E object = constructElement(rs);
								if (object != null && object.load(rs))
									onLoad(object);
							}
							catch (Exception e)
							{
								System.err.println("Error instancing class '" + _clazz.getName() + "' from '" + _info._name + "'");
								e.printStackTrace();
								// The first row that throws stops the whole load; rows already
								// passed to onLoad stay loaded.
								break;
							}
						}
					}
					finally
					{
						// Also closes the statement and the connection taken from the pool above.
						DatabaseFactory.closeAll(rs);
					}

				}
				catch (SQLException e)
				{
					System.err.println("Error loading factory '" + _info._name + "'");
					e.printStackTrace();
					return;
				}

			}
		}
	}

	protected E constructElement(ResultSet rs) throws Exception
	{
		return _clazz.newInstance();
	}

	protected abstract String getQueryParameter(int index);
	
	protected abstract void onLoad(E object);

	private static class DBObjectFactoryInfo extends XMLObject
	{
		@XmlField(propertyName = "name")
		private String _name;

		@XmlField(nodeName = "query")
		private String _query;

		@XmlField(nodeName = "table", propertyName = "name")
		private String _table;
	}

	private static class Loader extends XMLFile
	{
		@Override
		public void addObject(XMLObject obj)
		{
			DBObjectFactoryInfo info = (DBObjectFactoryInfo) obj;
			_infos.put(info._name, info);
		}

		@Override
		protected XMLObject createNew(String node, NamedNodeMap attributes)
		{
			// Only factory nodes become entries; every other node yields null.
			return node.equals("factory") ? new DBObjectFactoryInfo() : null;
		}
		
		public void load()
		{
			// Without the file the map stays empty, so each factory constructor reports a missing
			// definition and load does nothing.
			File f = new File(ConfigFile.CONFIG_FOLDER, "dao.xml");
			if(f.exists())
				parseFile(f);
		}
	}
}
