package melvavik.database;

import gnu.trove.TCollections;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class DBHashMap<E extends DBObject> implements IStoreable, Collection<E>
{
	private TIntObjectMap<E> _map;
	private Class<E> _instanceClass;

	/**
	 * Construct non-shared hash map version
	 */
	public DBHashMap()
	{
		this(false);
	}

	/**
	 * Constructs hash map without internal class instancing (in other words you have to override {@link DBHashMap#constructElement(java.sql.ResultSet)}
	 * ) <br>if <b>shared</b> flag set constructed map will be synchronized by itself.
	 * 
	 * @param shared
	 */
	public DBHashMap(boolean shared)
	{
		_map = new TIntObjectHashMap<E>();
		if (shared)
			_map = TCollections.synchronizedMap(_map);
	}

	/**
	 * Constructs {@link DBHashMap} from external instance of for example {@link TIntObjectHashMap}
	 * 
	 * @param holder
	 */
	public DBHashMap(TIntObjectMap<E> holder)
	{
		_map = holder;
	}

	/**
	 * Constructs {@link DBHashMap} from external instance of for example {@link TIntObjectHashMap} and instantiates elements using empty constructor.
	 * 
	 * @param holder
	 */
	public DBHashMap(TIntObjectMap<E> holder, Class<E> clazz)
	{
		_map = holder;
		_instanceClass = clazz;
	}

	/**
	 * Constructs non-shared {@link DBHashMap} using <b>clazz</b> to instantiate database objects
	 * 
	 * @param clazz
	 *            - instance class, <b>MUST</b> have empty constructor
	 */
	public DBHashMap(Class<E> clazz)
	{
		this(clazz, false);
	}

	/**
	 * Constructs {@link DBHashMap} using <b>clazz</b> to instantiate database objects. <br>
	 * If <b>shared</b> flag set constructed map will be synchronized by itself
	 * 
	 * @param clazz
	 *            - instance class, <b>MUST</b> have empty constructor
	 */
	public DBHashMap(Class<E> clazz, boolean shared)
	{
		this(shared);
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

		// Unlike clear() on DBCollection, the map entries stay in place after the rows are
		// deleted.
		return true;
	}

	@Override
	public boolean load(ResultSet rs)
	{
		boolean result = false;
		try
		{
			do
			{
				E o;
				if (_instanceClass != null)
					o = _instanceClass.newInstance();
				else
					o = constructElement(rs);

				// Elements are keyed by their hashCode, so two loaded objects with equal hash
				// codes keep only the later one.
				if (o != null && o.load(rs))
					put(o.hashCode(), o);

			}
			while (rs.next());
			result = true;
		}
		catch (Exception e)
		{}
		return result;
	}

	public E put(int key, E value)
	{
		return _map.put(key, value);
	}

	public E remove(int key)
	{
		// Removing by key also calls remove() on the element itself, so it leaves both the map and
		// its stored data.
		E result = _map.remove(key);
		if (result != null)
			result.remove();

		return result;
	}

	public E remove(E key)
	{
		return key == null ? null : remove(key.hashCode());
	}

	/**
	 * Removes all objects of this holder from database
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

	protected E constructElement(ResultSet rs)
	{
		return null;
	}

	@Override
	public boolean add(E o)
	{
		// Returns false and keeps the new value in place when the key was already present; the old
		// value is replaced, not kept.
		return o != null && put(o.hashCode(), o) == null;
	}

	public E get(int key)
	{
		return _map.get(key);
	}

	public boolean containsKey(int key)
	{
		return _map.containsKey(key);
	}

	@Override
	public Iterator<E> iterator()
	{
		return new MapIterator();
	}

	public void forEachValue(TObjectProcedure<E> functor)
	{
		_map.forEachValue(functor);
	}

	@Override
	public int size()
	{
		return _map.size();
	}

	@Override
	public boolean isEmpty()
	{
		return _map.isEmpty();
	}

	@Override
	public boolean contains(Object o)
	{
		// Membership is by hash code only, so any object with the same hashCode counts as
		// contained.
		return o == null ? false : _map.containsKey(o.hashCode());
	}

	@Override
	public Object[] toArray()
	{
		return _map.valueCollection().toArray();
	}

	@SuppressWarnings("hiding")
	@Override
	public <T> T[] toArray(T[] a)
	{
		return _map.valueCollection().toArray(a);
	}

	@Override
	public boolean remove(Object o)
	{
		return o != null && remove(o.hashCode()) != null;
	}

	@Override
	public boolean containsAll(Collection<?> c)
	{
		for (Object o : c)
			if (!contains(o))
				return false;
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> c)
	{
		for (E o : c)
			add(o);
		// Always reports true, even when nothing was added or entries were replaced.
		return true;
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		for (Object o : c)
			remove(o);
		return true;
	}

	@Override
	public boolean retainAll(Collection<?> c)
	{
		return false;
	}

	/**
	 * Implements iterator for this {@link DBHashMap}
	 * 
	 */
	private class MapIterator implements Iterator<E>
	{
		private int _index = -1;
		private int[] _keys;

		private MapIterator()
		{
			// Copies the keys under the map's lock so iteration works on a snapshot; entries
			// removed later are skipped by getNextIndex, entries added later are not seen.
			synchronized (_map)
			{
				_keys = Arrays.copyOf(_map.keys(), _map.keys().length);
			}
		}

		@Override
		public boolean hasNext()
		{
			return getNextIndex() < _keys.length;
		}

		@Override
		public E next()
		{
			_index = getNextIndex();
			// Past the end this returns null rather than throwing NoSuchElementException.
			return _index < _keys.length ? get(_keys[_index]) : null;
		}

		@Override
		public void remove()
		{
			if (_index >= 0 && _index <= _keys.length)
				DBHashMap.this.remove(_keys[_index]);

		}

		/**
		 * @return index of the next key still present in the map, or a value past the end of the keys
		 */
		private int getNextIndex()
		{
			int idx = _index;
			do
			{
				if (++idx >= _keys.length)
				{
					// The end marker is length + 1, so hasNext sees any value at or past the
					// length as exhausted.
					idx = _keys.length + 1;
					break;
				}
			}
			while (!containsKey(_keys[idx]));

			return idx;
		}
	}
}
