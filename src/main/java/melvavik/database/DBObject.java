/*
 * Maps subclasses to database rows by reflecting over annotated fields. Each concrete class gets
 * one cached, ordered list of wrappers. These wrappers copy columns from a ResultSet into fields
 * and turn fields into string parameters for generated SELECT, INSERT, UPDATE and DELETE
 * statements. Plain column fields, local objects read from the same row and linked objects fetched
 * by a second query on the same connection each have their own wrapper kind. Per instance,
 * `_existInDB` chooses between INSERT and UPDATE and decides whether remove touches the database.
 * Lazy-write objects are parked in two shared static sets until flush drains them on one
 * connection.
 */
package melvavik.database;

import melvavik.annotations.DBField;
import melvavik.annotations.DBIdField;
import melvavik.annotations.DBLinkedObject;
import melvavik.annotations.DBLocalObject;
import melvavik.annotations.DBTable;
import melvavik.configurations.TransformFactory;
import melvavik.crypt.Base64;
import melvavik.data.StatsSet;
import melvavik.json.JObject;
import melvavik.utils.JarUtils;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DBObject {
	/**
	 * Wrapper lists per concrete class, built once by buildWrappers; a list's order is the order
	 * fields are loaded and written.
	 */
	private static Map<Class<? extends DBObject>, LinkedList<IDBFieldWrapper>> _wrappers = new HashMap<Class<? extends DBObject>, LinkedList<IDBFieldWrapper>>();
	/**
	 * Id-column wrappers per class, filled in the same pass as _wrappers; they form the WHERE
	 * clause of UPDATE and DELETE.
	 */
	private static Map<Class<? extends DBObject>, Collection<DBFieldWrapper>> _idFields = new HashMap<Class<? extends DBObject>, Collection<DBFieldWrapper>>();
	/**
	 * Pending lazy stores and removes, shared by all classes; the synchronized wrappers let store
	 * and remove touch them from any thread while flush locks them for iteration.
	 */
	private static Set<DBObject> _lazyWrite = Collections.synchronizedSet(new HashSet<DBObject>());
	private static Set<DBObject> _lazyRemove = Collections.synchronizedSet(new HashSet<DBObject>());
	
	/**
	 * Only an order equal to this value is special: such a field is appended after every other
	 * field of every class level, and any other value keeps declaration position.
	 */
	public static final int LOAD_ORDER_LAST = -1;
	public static final int LOAD_ORDER_DEFAULT = 0;
	
	private String _table;
	/**
	 * Becomes true after a successful load or store and false after a database delete; store uses
	 * it to pick UPDATE over INSERT.
	 */
	private boolean _existInDB = false;
	private boolean _IsLazyWrite = false;
	
	protected DBObject()
	{
		// Lazy writing starts from the class annotation and can be changed per instance with
		// setLazyWrite.
		_IsLazyWrite = getClass().isAnnotationPresent(DBTable.class) && getClass().getAnnotation(DBTable.class).lazyWrite();
	}
	
	/**
	 * buildWrappers is called first because it is what fills _idFields for a class not yet seen.
	 */
	private static Collection<DBFieldWrapper> buildIdFields(DBObject obj)
	{
		buildWrappers(obj);
		
		return _idFields.get(obj.getClass());
	}
	
	/**
	 * Synchronized, so the first build and every later lookup share one lock. The walk runs from
	 * the concrete class up to, but excluding, DBObject, giving superclass fields first in
	 * declaration order. For A{a1, a2 LAST} and B extends A {b1, b2 LAST}, the result is [a1, b1,
	 * b2, a2].
	 */
	private static synchronized Collection<IDBFieldWrapper> buildWrappers(DBObject obj)
	{
		LinkedList<IDBFieldWrapper> result = _wrappers.get(obj.getClass());
		
		if(result == null)
		{
			result = new LinkedList<IDBFieldWrapper>();
			
			_wrappers.put(obj.getClass(), result);
			
			Collection<DBFieldWrapper> idFields = new ArrayList<DBFieldWrapper>();
			
			_idFields.put(obj.getClass(), idFields);
			
			// Fields declared on DBObject itself are never visited.
			for(Class<?> cl = obj.getClass(); cl != DBObject.class; cl = cl.getSuperclass())
			{
				List<IDBFieldWrapper> wc = new ArrayList<IDBFieldWrapper>();

				for(Field f : cl.getDeclaredFields())
				{
					if(f.isAnnotationPresent(DBField.class))
					{
						DBFieldWrapper w = new DBFieldWrapper(f, obj);
						
						if(f.getAnnotation(DBField.class).order() == LOAD_ORDER_LAST)
						{
							result.addLast(w);
						}
						else
						{
							wc.add(w);
						}
						
						// An id column is recognized only together with @DBField, and it keeps its
						// normal place in the load order.
						if(f.isAnnotationPresent(DBIdField.class))
						{
							idFields.add(w);
						}
					}
					else if(f.isAnnotationPresent(DBLocalObject.class))
					{
						LocalDBObjectWrapper w = new LocalDBObjectWrapper(f, obj);
						
						if(f.getAnnotation(DBLocalObject.class).order() == LOAD_ORDER_LAST)
						{
							result.addLast(w);
						}
						else
						{
							wc.add(w);
						}
					}
					else if(f.isAnnotationPresent(DBLinkedObject.class))
					{
						LinkedDBObjectWrapper w = new LinkedDBObjectWrapper(f, obj);
						
						if(f.getAnnotation(DBLinkedObject.class).order() == LOAD_ORDER_LAST)
						{
							result.addLast(w);
						}
						else
						{
							wc.add(w);
						}
					}
				}
				
				// Adding this level's fields to the front in reverse keeps their declaration order
				// and places them ahead of the subclass fields added earlier.
				for(int i = wc.size() - 1; i >= 0; i--)
				{
					result.addFirst(wc.get(i));
				}
			}
		}
		
		return result;
	}
	
	public String getTable() throws Exception
	{
		String s;
		
		if(_table != null)
		{
			s = _table;
		}
		else
		{
			if(!getClass().isAnnotationPresent(DBTable.class))
			{
				throw new Exception("No @DBTable defined for " + getClass().getName());
			}
			
			s = getClass().getAnnotation(DBTable.class).name();
		}
		
		return s;
	}
	
	/**
	 * Wrappers run in list order and the first failure returns false, leaving earlier fields
	 * already set. A class with no wrappers also returns false.
	 */
	public boolean load(ResultSet rs)
	{
		boolean ok = false;
		Collection<IDBFieldWrapper> fields = buildWrappers(this);
		
		if(!fields.isEmpty())
		{
			for(IDBFieldWrapper f : fields)
			{
				if(!f.set(rs, this))
				{
					return ok;
				}
			}
			
			// Set before onLoad, so the hook sees the object as persisted; a DBLoadException still
			// makes load return false.
			_existInDB = true;
			
			try
			{
				onLoad();
			}
			catch(DBLoadException ex)
			{
				return ok;
			}
			
			ok = true;
		}
		
		return ok;
	}
	
	/**
	 * Leaving the lazy set first means a direct store cancels a pending lazy one. Only column
	 * wrappers that are writable enter the SQL; nested wrappers are stored afterwards. A zero row
	 * count or any exception returns false without running onStore.
	 */
	public boolean store(Connection con)
	{
		_lazyWrite.remove(this);
		
		boolean ok = false;
		Collection<IDBFieldWrapper> fields = buildWrappers(this);
		
		if(!fields.isEmpty())
		{
			try
			{
				String sql;
				
				if(_existInDB)
				{					
					String where = "";
					// For id columns id and type this gives "id=? AND type=?", giving for example
					// UPDATE t SET name=?,level=? WHERE id=? AND type=?.
					Collection<DBFieldWrapper> idFields = buildIdFields(this);
					
					for(DBFieldWrapper w : idFields)
					{
						where += (where.isEmpty() ? "" : " AND ") + w.getFieldName() + "=?";
					}
					
					String values = "";
					
					for(IDBFieldWrapper w : fields)
					{
						if(w.isWritable() && w.isField())
						{
							values += (values.isEmpty() ? "" : ",") + w.getFieldName() + "=?";
						}
					}
					
					sql = "UPDATE " + getTable() + " SET " + values + " WHERE " + where;
					
					PreparedStatement stm = con.prepareStatement(sql);
					
					try
					{
						// SET values are bound before id values, in the same order in which both
						// clauses were built.
						int index = 1;
						
						for(IDBFieldWrapper w : fields)
						{
							if(w.isWritable() && w.isField())
							{
								stm.setString(index++, w.get(this));
							}
						}
						
						for(DBFieldWrapper w : idFields)
						{
							String val = w.get(this);
							
							// A null id value is bound with setNull rather than setString.
							if(val != null)
							{
								stm.setString(index++, val);
							}
							else
							{
								stm.setNull(index++, Types.NULL);
							}
						}
						
						if(stm.executeUpdate() == 0)
						{
							return ok;
						}
					}
					finally
					{
						stm.close();
					}
				}
				else
				{
					String values = "";
					String fieldList = "";
					
					for(IDBFieldWrapper w : fields)
					{
						if(w.isWritable() && w.isField())
						{
							values += (values.isEmpty() ? "" : ",") + "?";
							fieldList += (fieldList.isEmpty() ? "" : ",") + w.getFieldName();
						}
					}
					
					// For writable columns name and level this yields INSERT INTO t (name,level)
					// VALUES (?,?), and every value is bound as a string.
					sql = "INSERT INTO " + getTable() + " (" + fieldList + ") VALUES (" + values + ")";
					
					PreparedStatement stm = con.prepareStatement(sql);
					
					try
					{
						int index = 1;
						
						for(IDBFieldWrapper w : fields)
						{
							if(w.isWritable() && w.isField())
							{
								stm.setString(index++, w.get(this));
							}
						}
						
						if(stm.executeUpdate() == 0)
						{
							return ok;
						}
					}
					finally
					{
						stm.close();
					}
					
				}
				
				// Linked and local objects are stored only after the main row succeeds, using the
				// same connection.
				for(IDBFieldWrapper w : fields)
				{
					if(!w.isField())
					{
						w.store(this, con);
					}
				}
				
				// The argument is computed before the flag flips, so onStore(true) marks the first
				// insert.
				onStore(!_existInDB);
				
				_existInDB = true;
				
				ok = true;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return ok;
	}
	
	protected boolean isLazyWrite()
	{
		return _IsLazyWrite;
	}
	
	protected void setLazyWrite(boolean value)
	{
		_IsLazyWrite = value;
	}
	
	/**
	 * A lazy object is only queued and true is returned with no database work. Otherwise a
	 * connection is opened for this call and closed afterwards, and an SQLException gives false.
	 */
	public boolean store()
	{
		boolean ok = false;
		
		if(isLazyWrite())
		{
			_lazyWrite.add(this);
			
			ok = true;
		}
		else
		{
			try
			{
				Connection con = DatabaseFactory.getBaseFactory().getConnection();
				
				try
				{
					ok = store(con);
				}
				finally
				{
					con.close();
				}
			}
			catch(SQLException ex)
			{
				ok = false;
			}
		}
		
		return ok;
	}
	
	/**
	 * An object never stored only gets onRemove, with no database call, and its pending lazy write
	 * is cancelled. For lazy tables a pending write is cancelled and the delete is queued for flush.
	 */
	public boolean remove()
	{
		boolean ok = true;
		
		if(!_existInDB)
		{
			_lazyWrite.remove(this);
			onRemove();
		}
		else if(isLazyWrite())
		{
			_lazyWrite.remove(this);
			_lazyRemove.add(this);
		}
		else
		{
			try
			{
				Connection con = DatabaseFactory.getBaseFactory().getConnection();
				
				try
				{
					ok = remove(con);
				}
				finally
				{
					con.close();
				}
			}
			catch(SQLException ex)
			{
				ok = false;
			}
		}
		
		return ok;
	}
	
	/**
	 * The object is taken out of both lazy sets before anything else, so a queued write or remove
	 * for it is dropped. A stored object with no id fields returns false.
	 */
	public boolean remove(Connection con)
	{
		_lazyRemove.remove(this);
		_lazyWrite.remove(this);
		
		boolean ok = false;
		
		if(!_existInDB)
		{
			onRemove();
			
			ok = true;
		}
		else
		{
			Collection<DBFieldWrapper> fields = buildIdFields(this);
			
			if(fields.isEmpty())
			{
				return ok;
			}
			
			if(fields.isEmpty())
			{
				onRemove();
				
				ok = true;
			}
			else
			{
				Savepoint sp = null;
				boolean autoCommit = false;
				
				// For @DBTable(safe) classes, auto-commit is switched off if it was on, and a
				// savepoint guards the delete and the nested removals.
				if(getClass().isAnnotationPresent(DBTable.class) && getClass().getAnnotation(DBTable.class).safe())
				{
					try
					{
						if(con.getAutoCommit())
						{
							con.setAutoCommit(false);
							
							autoCommit = true;
						}
						
						sp = con.setSavepoint();
					}
					catch(SQLException ex)
					{
						// Without a savepoint the delete runs unprotected; auto-commit switched off
						// above is still restored in finally.
					}
				}
				
				try
				{
					// With id columns id and type the statement is DELETE FROM t WHERE id=? AND
					// type=?.
					String sql = "DELETE FROM " + getTable();
					String where = "";
					
					for(DBFieldWrapper w : fields)
					{
						where += (where.isEmpty() ? "" : " AND ") + w.getFieldName() + "=?";
					}
					
					sql += " WHERE " + where;
					
					PreparedStatement stm = con.prepareStatement(sql);
					
					try
					{
						// Values are bound by walking the same id collection in the same order as
						// the WHERE clause.
						Iterator<DBFieldWrapper> i = fields.iterator();
						
						for(int index = 0; index < fields.size(); index++)
						{
							stm.setString(index+1, i.next().get(this));
						}
						
						// Linked objects are removed only after at least one row was deleted, on
						// the same connection. Any failure there throws, which makes ok false so
						// the savepoint is rolled back. Local objects are not removed here.
						if(stm.executeUpdate() > 0)
						{
							Collection<IDBFieldWrapper> wrappers = buildWrappers(this);
							
							for(IDBFieldWrapper w : wrappers)
							{
								if((w instanceof LinkedDBObjectWrapper) && !((LinkedDBObjectWrapper)w).remove(this, con))
								{
									throw new Exception("Error while remove nested object");
								}
							}
							
							onRemove();
							
							// Clearing the flag means a later store on this instance inserts the
							// row again.
							_existInDB = false;
							
							ok = true;
						}
					}
					finally
					{
						stm.close();
						
						// A failed delete or nested removal goes back to the savepoint before
						// auto-commit is restored.
						if(sp != null)
						{
							// The commit happens before auto-commit is restored, and sp is cleared
							// so the catch below does not roll back a second time.
							if(ok)
								con.commit();
							else
								con.rollback(sp);
							con.releaseSavepoint(sp);
							sp = null;
						}
						
						if(autoCommit)
						{
							con.setAutoCommit(true);
						}
					}
				}
				catch(Exception ex)
				{
					ok = false;
					
					// The savepoint is still set here when getTable or prepareStatement threw
					// before the inner try, or when the finally block failed before clearing it.
					if(sp != null)
					{
						try
						{
							con.rollback(sp);
							con.releaseSavepoint(sp);
						}
						catch(SQLException ex2)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		}
		
		return ok;
	}
	
	public boolean isExistsInDB()
	{
		return _existInDB;
	}
	
	protected void onLoad() throws DBLoadException
	{
		
	}
	
	protected void onRemove()
	{
		
	}
	
	protected void onStore(boolean isNew)
	{
		
	}
	
	/**
	 * A null connection makes flush open its own and close it at the end; a given connection is
	 * left open. All stores run before all removes. Each set is cleared afterwards, so an object
	 * whose store or remove threw is not queued again.
	 */
	public static void flush(Connection con)
	{
		if(!_lazyWrite.isEmpty() || !_lazyRemove.isEmpty()){
			Connection localcon = con;
			try
			{
				if(localcon == null)
				{
					localcon = DatabaseFactory.getBaseFactory().getConnection();
				}
				
				// Holding the set's own lock blocks adds from other threads during the flush,
				// while store's removal from this thread is reentrant.
				synchronized(_lazyWrite)
				{
					// store() removes the object from the set, so iterate over a copy
					for(DBObject o : new ArrayList<DBObject>(_lazyWrite))
					{
						try
						{
							o.store(localcon);
						}
						catch(Exception ex)
						{
							
						}
					}
					
					_lazyWrite.clear();
				}
				
				synchronized(_lazyRemove)
				{
					// remove() removes the object from the set, so iterate over a copy
					for(DBObject o : new ArrayList<DBObject>(_lazyRemove))
					{
						try
						{
							o.remove(localcon);
						}
						catch(Exception ex)
						{
							
						}
					}
					
					_lazyRemove.clear();
				}
			}
			catch(SQLException ex)
			{
				
			}
			finally
			{
				if(con == null)
				{
					DatabaseFactory.close(localcon);
				}
			}
		}
	}
	
	/**
	 * Each key becomes a column=? condition, and its value is bound as a string. The map is
	 * iterated twice unchanged, so the order of conditions matches the order of bindings. Empty
	 * keys select without WHERE. Only the first row is loaded, and no row, a failed load or any
	 * exception returns null. A no-argument constructor is needed.
	 */
	public static <E extends DBObject> E load(Class<? extends E> instanceClass, StatsSet keys)
	{
		E result;
		
		try
		{
			String sql = "SELECT * FROM ";
			
			result = instanceClass.newInstance();
			
			sql += result.getTable();
			
			String where = "";
			
			for(Map.Entry<String, Object> key : keys.getSet().entrySet())
			{
				where += (where.isEmpty() ? "" : " AND ") + key.getKey() + "=?";
			}
			
			Connection con = DatabaseFactory.getBaseFactory().getConnection();
			
			try
			{
				if(!where.isEmpty())
				{
					sql += " WHERE " + where;
				}
				
				PreparedStatement stm = con.prepareStatement(sql);
				
				try
				{
					int index = 1;
					
					for(Map.Entry<String, Object> key : keys.getSet().entrySet())
					{
						stm.setString(index++, keys.getString(key.getKey()));
					}
					
					ResultSet rs = stm.executeQuery();
					
					try
					{
						if(rs.next())
						{
							if(!result.load(rs))
							{
								return null;
							}
						}
						else
						{
							return null;
						}
					}
					finally
					{
						rs.close();
					}
				}
				finally
				{
					stm.close();
				}
			}
			finally
			{
				con.close();
			}
		}
		catch(Exception ex)
		{
			return null;
		}
		
		return result;
	}
	
	/**
	 * Thrown from onLoad to make load report failure.
	 */
	public static class DBLoadException extends Exception {
		private static final long serialVersionUID = -7425544323808133848L;
	}
	
	/**
	 * isField separates column wrappers, which join INSERT and UPDATE, from nested-object
	 * wrappers, which write themselves through store.
	 */
	private interface IDBFieldWrapper
	{
		boolean isWritable();
		String getFieldName();
		boolean set(ResultSet rs, DBObject obj);
		String get(DBObject obj);
		boolean isField();
		void store(DBObject obj, Connection con);
	}
	
	private static class DBFieldWrapper implements IDBFieldWrapper
	{
		private boolean _read = true;
		private boolean _write = true;
		private Field _f;
		private String _dbFieldName;
		private Method _setter;
		private Method _getter;
		
		/**
		 * readOnly keeps the column out of writes and writeOnly skips it on load. Named set and
		 * get methods are optional and looked up on the concrete class.
		 */
		public DBFieldWrapper(Field f, DBObject obj)
		{
			DBField info = f.getAnnotation(DBField.class);
			
			_f = f;
			_dbFieldName = info.name();
			_read = !info.writeOnly();
			_write = !info.readOnly();
			
			if(!info.set().isEmpty())
			{
				_setter = findMethod(obj, info.set(), 1);
			}
			
			if(!info.get().isEmpty())
			{
				_getter = findMethod(obj, info.get(), 0);
			}
			
			_f.setAccessible(true);
		}
		
		private Method findMethod(DBObject obj, String name, int paramCount)
		{
			// The lookup is by name only; a method with the wrong parameter count is discarded,
			// and the field is then used directly.
			Method m = JarUtils.getMethod(obj.getClass(),  name);
			
			if(m == null || m.getParameterTypes().length != paramCount)
			{
				m = null;
			}
			else
			{
				m.setAccessible(true);
			}
			
			return m;
		}

		@Override
		public boolean isWritable()
		{
			return _write;
		}

		@Override
		public String getFieldName()
		{
			return _dbFieldName;
		}
		
		@Override
		public boolean set(ResultSet rs, DBObject obj)
		{
			boolean ok = true;
			
			if(!_read)
			{
				return ok;
			}
			
			try
			{
				String value = rs.getString(_dbFieldName);
				
				if(value != null)
				{
					Object val = TransformFactory.getTransformer(_f).transform(value, _f, obj);
					
					if(_setter != null)
					{
						// With a setter, the column string is converted to the setter's parameter
						// type. The setter may be static, and a non-null return value is also
						// written to the field.
						val = TransformFactory.getTransformer(_setter.getParameterTypes()[0]).transform(value, _f, obj);
						
						Object res;
						
						if(Modifier.isStatic(_setter.getModifiers()))
						{
							res = _setter.invoke(null, val);
						}
						else
						{
							res = _setter.invoke(obj, val);
						}
						
						if(res != null)
						{
							_f.set(obj, res);
						}
					}
					else
					{
						_f.set(obj, val);
					}
				}
			}
			catch(Exception ex)
			{
				ok = false;
			}
			
			return ok;
		}

		@Override
		public String get(DBObject obj)
		{
			String s = null;
			Object val = null;
			
			try
			{
				if(_getter != null)
				{
					val = _getter.invoke(obj);
				}
				else
				{
					val = _f.get(obj);
				}
			}
			catch(Exception ex)
			{
				
			}
			
			if(val != null)
			{
				if(val instanceof JObject)
				{
					s = ((JObject)val).store().toString();
				}
				else if(val instanceof Externalizable)
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					
					try
					{
						ObjectOutputStream oos = new ObjectOutputStream(bos);
						((Externalizable)val).writeExternal(oos);
						oos.close();
						
						s = Base64.encodeBytes(bos.toByteArray());
					}
					catch(IOException ioe)
					{
						ioe.printStackTrace();
					}
				}
				else
				{
					s = val.toString();
				}
			}
			
			return s;
		}

		@Override
		public boolean isField() 
		{
			return true;
		}

		@Override
		public void store(DBObject obj, Connection con)
		{
			
		}
	}
	
	/**
	 * keyFields and joinFields are paired by position: the n-th key value is compared with the
	 * n-th join column of the linked table.
	 */
	private static class LinkedDBObjectWrapper implements IDBFieldWrapper
	{
		private Field _f;
		private String[] _keyFields;
		private String[] _joinFields;
		private String _table;
		
		private LinkedDBObjectWrapper(Field f, DBObject obj)
		{
			try
			{
				_f = f;
				_f.setAccessible(true);
				
				DBLinkedObject info = _f.getAnnotation(DBLinkedObject.class);
				
				// The query attribute may be a table name or a SELECT; when it is empty, the field
				// type's @DBTable name is used.
				_keyFields = info.keyFields().split(",");
				_joinFields = info.joinFields().split(",");
				_table = info.query();
				
				if(_table.isEmpty() && f.getType().isAnnotationPresent(DBTable.class))
				{
					_table = f.getType().getAnnotation(DBTable.class).name();
				}
				
				if(_table.isEmpty())
				{
					throw new Exception("No source table defined");
				}
			}
			catch(Exception ex)
			{
				
			}
		}

		@Override
		public String getFieldName()
		{
			return _f.getName();
		}

		@Override
		public boolean isWritable()
		{
			return false;
		}

		/**
		 * Fills an object already held in the field from a second query on the connection of the
		 * row's own statement. With keyFields "id,'ACTIVE'" and joinFields "owner_id,state" it
		 * runs SELECT T1.* FROM items T1 WHERE T1.owner_id=? AND T1.state=?. It binds the row's id
		 * column and the literal ACTIVE.
		 */
		@Override
		public boolean set(ResultSet rs, DBObject obj)
		{
			boolean ok = false;
			Object o;
			
			try
			{
				o = _f.get(obj);
			}
			catch(Exception ex)
			{
				return ok;
			}
			
			try
			{
				Connection con = rs.getStatement().getConnection();
				String sql = "SELECT T1.* FROM ";
				
				// A source containing "select " in any case is treated as a subquery and wrapped
				// in parentheses under the alias T1.
				if(_table.toLowerCase().contains("select "))
				{
					sql += "(" + _table + ") T1";
				}
				else
				{
					sql += _table + " T1";
				}
				
				int index;
				String where = "";
				
				for(index = 0; index < _joinFields.length; index++)
				{
					where += (where.isEmpty() ? "T1." : " AND T1.") + _joinFields[index] + "=?";
				}
				
				sql += " WHERE " + where;
				
				PreparedStatement stm = con.prepareStatement(sql);
				
				try
				{
					for(index = 0; index < _keyFields.length; index++)
					{
						if(_keyFields[index].startsWith("'"))
						{
							stm.setString(index + 1, _keyFields[index].replace("'", ""));
						}
						else
						{
							stm.setString(index + 1, rs.getString(_keyFields[index]));
						}
					}
					
					ResultSet linkedRows = stm.executeQuery();
					
					try
					{
						// Only the first matching row is used; a null field or a type that is
						// neither DBObject nor IStoreable succeeds without loading.
						if(linkedRows.next())
						{
							if(o instanceof DBObject)
							{
								ok = ((DBObject)o).load(linkedRows);
							}
							else if(o instanceof IStoreable)
							{
								ok = ((IStoreable)o).load(linkedRows);
							}
							else
							{
								ok = true;
							}
						}
						else
						{
							// a missing linked row is not a load failure
							ok = true;
						}
					}
					finally
					{
						linkedRows.close();
					}
				}
				finally
				{
					stm.close();
				}
			}
			catch(Exception ex)
			{
				ok = false;
			}
			
			return ok;
		}

		@Override
		public String get(DBObject obj)
		{
			return null;
		}

		@Override
		public boolean isField()
		{
			return false;
		}

		@Override
		public void store(DBObject obj, Connection con)
		{
			Object o;
			
			try
			{
				o = _f.get(obj);
			}
			catch(Exception ex)
			{
				return;
			}
			
			// IStoreable is tested before DBObject, so an object of both types is stored through
			// IStoreable.
			if(o instanceof IStoreable)
			{
				((IStoreable)o).store(con);
			}
			else if(o instanceof DBObject)
			{
				((DBObject)o).store(con);
			}
		}
		
		/**
		 * A null field or an unsupported type counts as success, so the owner's delete is not
		 * rolled back.
		 */
		public boolean remove(DBObject obj, Connection con)
		{
			boolean ok = false;
			
			Object o;
			
			try
			{
				o = _f.get(obj);
			}
			catch(Exception ex)
			{
				return ok;
			}
			
			if(o instanceof IStoreable)
			{
				ok = ((IStoreable)o).remove(con);
			}
			else if(o instanceof DBObject)
			{
				ok = ((DBObject)o).remove(con);
			}
			else
			{
				ok = true;
			}
			
			return ok;
		}
	}
	
	/**
	 * Loads a DBObject already held in the field from the parent's own ResultSet. It reports
	 * writable but not a column, so its columns never enter the parent's statements.
	 */
	private static class LocalDBObjectWrapper implements IDBFieldWrapper
	{
		private Field _f;
		
		public LocalDBObjectWrapper(Field f, DBObject obj)
		{
			f.setAccessible(true);
			
			_f = f;
		}
		
		@Override
		public boolean isWritable() {
			return true;
		}

		@Override
		public boolean set(ResultSet rs, DBObject obj) {
			boolean ok = false;
			
			DBObject o;
			
			try
			{
				o = (DBObject) _f.get(obj);
				
				// A null field fails the whole parent load, because the nested object is never
				// created here.
				if(o == null)
				{
					return ok;
				}
			}
			catch(Exception ex)
			{
				return ok;
			}
			
			ok = o.load(rs);
			
			return ok;
		}

		@Override
		public String get(DBObject obj) {
			return null;
		}

		@Override
		public boolean isField() {
			return false;
		}

		@Override
		public String getFieldName() {
			return _f.getName();
		}

		@Override
		public void store(DBObject obj, Connection con) {
			DBObject o;
			
			try
			{
				o = (DBObject) _f.get(obj);
				
				if(o == null)
				{
					return;
				}
				
				// The nested object takes its owner's table and is marked as existing, so its
				// store runs an UPDATE on that table keyed by its own id fields.
				o._table = obj.getTable();
			}
			catch(Exception ex)
			{
				return;
			}
			
			o._existInDB = true;
			
			o.store(con);
		}
		
	}
}
