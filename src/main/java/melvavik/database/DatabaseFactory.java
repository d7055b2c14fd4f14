/*
 * Wraps a pooled Apache Commons DBCP data source as a shared instance: the last constructed
 * DatabaseFactory is the one getBaseFactory returns. createConnection configures the pool, then
 * opens and closes one connection to check it. It then starts two background threads. One flushes
 * DBObject every minute through a fresh pooled connection, and the other runs SELECT 1 every
 * minute on each connection registered as alive and drops any that fail. shutdown stops both
 * threads, runs a final flush and closes the pool. Static helpers close connections, statements
 * and result sets and swallow SQLExceptions.
 */
package melvavik.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;

public class DatabaseFactory
{
	/** Variable to hold the instance. */
	protected static DatabaseFactory _instance;

	/** Connections kept alive by periodic pinging */
	private static Set<Connection> _alive = Collections.synchronizedSet(new HashSet<Connection>());
	private BasicDataSource _dbSource;
	
	private Thread FLUSH_THREAD = new Thread()
	{
		@Override
		public void run()
		{
			while (!isInterrupted())
			{
				try
				{
					// A failure to get a connection or to flush is ignored, and the next try comes
					// a minute later.
					Connection con = getConnection();
					try
					{
						DBObject.flush(con);
					}
					finally
					{
						con.close();
					}
				}
				catch (SQLException e)
				{}

				try
				{
					Thread.sleep(1 * 60 * 1000);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
	};
	
	private Thread PING_THREAD = new Thread()
	{
		@Override
		public void run()
		{
			while (!isInterrupted())
			{
				try
				{
					// Iterating a synchronized set requires holding its lock, so registrations of
					// alive connections wait until a ping round ends; each connection is also
					// locked while it is pinged.
					synchronized(_alive)
					{
						Iterator<Connection> i = _alive.iterator();
						while(i.hasNext())
						{
							try
							{
								Connection con = i.next();
								synchronized (con)
								{
									PreparedStatement stm = con.prepareStatement("SELECT 1");
									stm.executeQuery().close();
									stm.close();
								}
							}
							catch(SQLException e)
							{
								// A connection whose ping throws leaves the set but is not closed
								// here.
								i.remove();
							}
						}
					}
					// The sleep is outside the set's lock, so registration is blocked only while
					// pings run.
					Thread.sleep(1 * 60 * 1000);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
	};
	
	public DatabaseFactory()
	{
		_instance = this;
	}

	public static DatabaseFactory getBaseFactory()
	{
		return _instance;
	}
	
	public void createConnection(DBConfig config) throws Exception
	{
		createConnection(config.getDataBaseDriver(), config.getDataBaseURL(), config.getDataBaseLogin(), config.getDataBasePassword());
	}
	
	public void createConnection(String driver, String url, String login, String password) throws Exception
	{
		_dbSource = new BasicDataSource();
		_dbSource.setDriverClassName(driver);
		_dbSource.setUrl(url);
		_dbSource.setUsername(login);
		_dbSource.setPassword(password);
		// The pool starts with 3 connections and keeps 1 to 30 idle; -1 for max active and max
		// wait means no cap on open connections and waiting without a limit. Idle connections are
		// tested with SELECT 1 every 30 seconds, and borrowed connections may be reclaimed as
		// abandoned after 120 seconds.
		_dbSource.setInitialSize(3);
		_dbSource.setMinIdle(1);
		_dbSource.setMaxIdle(30);
		_dbSource.setMaxWait(-1);
		_dbSource.setMaxActive(-1);
		_dbSource.setDefaultAutoCommit(true);
		_dbSource.setValidationQuery("SELECT 1");
		_dbSource.setTestWhileIdle(true);
		_dbSource.setRemoveAbandoned(true);
		_dbSource.setRemoveAbandonedTimeout(120);
		_dbSource.setTimeBetweenEvictionRunsMillis(30000);
		
		try
		{
			// Opening one connection fails early on a bad driver, URL or login, and the threads
			// start only if it works; a Thread can be started once, so a second successful call
			// throws IllegalThreadStateException.
			_dbSource.getConnection().close();
			FLUSH_THREAD.start();
			PING_THREAD.start();
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
		public void shutdown()
	{
		try
		{		
			// Interrupting ends each thread's loop at its next check or sleep; a final flush then
			// runs before the pool closes, and any exception silently skips the remaining steps.
			PING_THREAD.interrupt();		
			FLUSH_THREAD.interrupt();
			Connection con = getConnection();
			DBObject.flush(con);
			con.close();
			_dbSource.close();
			Thread.sleep(3000);
		}	
		catch (Exception e)
		{}
	}

	public Connection getConnection() throws SQLException
	{
		return _dbSource.getConnection();
	}
	
	public Connection getAliveConnection()
	{
		// May return null on failure; only a real connection is kept alive.
		Connection con = getConnectionQuitely();
		if(con != null)
			_alive.add(con);
		return con;
	}
	
		public Connection getConnectionQuitely()
	{
		Connection connection = null;
		try
		{
			connection = _dbSource.getConnection();
		}
		catch (SQLException e)
		{}
		
		return connection;
	}	
	
	public static void close(Connection con)
	{
		try
		{
			con.close();
		}
		catch (SQLException e)
		{}
	}
	
	public static void closeAll(Statement stm)
	{
		if(stm != null)
			try
			{
				// The connection is taken before the statement closes; closing it returns a pooled
				// connection to the pool.
				Connection con = stm.getConnection();
				if(stm != null)
					stm.close();
				if(con != null)
					con.close();
			}
			catch(SQLException e)
			{}
	}
	
	public static void closeAll(ResultSet rs)
	{
		if(rs != null)
		{
			try
			{
				// The statement is taken before closing, as a closed result set may no longer give it.
				Statement stm = rs.getStatement();
				rs.close();
				closeAll(stm);
			}
			catch(SQLException e)
			{}
		}
	}
	
	public void execute(String sql)
	{
		Connection con = null;
		PreparedStatement stm = null;
		// Any SQLException is swallowed, and the statement and the connection are closed in
		// separate tries, so a failure closing one still closes the other.
		try
		{
			con = getConnection();
			stm = con.prepareStatement(sql);
			stm.execute();
		}
		catch ( SQLException e )
		{
		}
		finally
		{
			if (stm != null)
				try
				{
					stm.close();
				}
				catch (SQLException e)
				{}
			if (con != null)
				try
				{
					con.close();
				}
				catch (SQLException e)
				{}
		}
	}
	
	public static boolean ping(Connection con)
	{
		// True only if SELECT 1 ran without an SQLException.
		boolean result = false;
		try
		{
			PreparedStatement stm = con.prepareStatement("SELECT 1");
			stm.executeQuery().close();
			stm.close();
			result = true;
		}
		catch(SQLException e)
		{}
		
		return result;
	}
	
	public static void setAliveConnection(Connection con)
	{
		// Registers con for the minute pings; as a set, adding the same connection twice has no
		// effect.
		_alive.add(con);
	}
}
