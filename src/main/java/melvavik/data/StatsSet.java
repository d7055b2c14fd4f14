/*
 * Stores named settings in a HashMap of String to Object and reads them back with typed getters.
 * Each getter accepts either an already typed value or its string form and falls back to a default
 * when the name is absent. A string that does not parse makes the getter throw
 * IllegalArgumentException rather than return the default. set(name, value) and unset call the
 * onSetValue hook, which the array form of set, merge and clear skip. serialize and unserialize
 * convert the set to and from java.util.Properties text.
 */
package melvavik.data;

import melvavik.crypt.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

public class StatsSet implements Serializable, Iterable<Entry<String, Object>>
{
	private static final long serialVersionUID = 5024369201353805970L;
	private final Map<String, Object> _set;
	
	public StatsSet()
	{
		_set = new HashMap<String, Object>();
	}
	
	/**
	 * Copies the entries into a new map, but the value objects are shared with parent.
	 */
	public StatsSet(StatsSet parent)
	{
		_set = new HashMap<String, Object>();
		_set.putAll(parent._set);
	}
	private Object getValue(String name)
	{
		return _set.get(name);
	}
	
	/**
	 * Returns the live backing map, so changes made through it bypass onSetValue.
	 */
	public final Map<String, Object> getSet()
	{
		return _set;
	}
	
	public boolean hasValueFor(String name)
	{
		return _set.containsKey(name);
	}
	
	/**
	 * Keys present in both sets take newSet's value, and onSetValue is not called.
	 */
	public void merge(StatsSet newSet)
	{
		Map<String, Object> newMap = newSet.getSet();
		for (String key : newMap.keySet())
		{
			Object value = newMap.get(key);
			_set.put(key, value);
		}
	}
	
	/**
	 * Removes all properties from the current Map
	 */
	public void clear()
	{
		_set.clear();
	}
	
	/**
	 * Returns the boolean value for the specified name
	 * @param name the name of value to get
	 * @return boolean for name
	 */
	public boolean getBool(String name)
	{
		return getBool(name, false);
	}
	/**
	 * Возвращает булиновское значение параметра с указанием значения по умолчанию.
	 * @param name - Именя параметра
	 * @param deflt - Значение по умолчанию
	 * @return boolean
	 */
	public boolean getBool(String name, boolean deflt) {
		// Only a Boolean or a String is accepted. Any other type fails the String cast and becomes
		// IllegalArgumentException. parseBoolean never throws on text, so "yes" reads as false.
		Object val = getValue(name);
		if (val != null) {
			if (val instanceof Boolean) {
				deflt = (Boolean)val;
			} else {
				try {
					deflt = Boolean.parseBoolean((String)val);
				} catch (Exception e) {
					throw new IllegalArgumentException("Boolean value required, but found: " + val);
				}
			}
		}
		return deflt;
	}
	
	public byte getByte(String name, byte deflt)
	{
		Object val = getValue(name);
		if (val != null)
		{
			// Numbers are narrowed without a range check, so an Integer 300 reads back as byte 44,
			// while the string "300" throws.
			if (val instanceof Number)
				deflt = ((Number)val).byteValue();
			else
			{
				try
				{
					deflt = Byte.parseByte((String) val);
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException("Byte value required, but found: " + val);
				}
			}
		}
		return deflt;
	}
	
	public byte getByte(String name)
	{
		return getByte(name, (byte)0);
	}
	
	public short getShort(String name, short deflt)
	{
		Object val = getValue(name);
		if (val != null)
		{
			// Same rule as getByte: a Number is narrowed silently, while a string out of short
			// range throws.
			if (val instanceof Number)
				deflt = ((Number)val).shortValue();
			else
			{
				try
				{
					deflt = Short.parseShort((String) val);
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException("Short value required, but found: " + val);
				}
			}
		}
		return deflt;
	}
	
	public short getShort(String name)
	{
		return getShort(name, (short)0);
	}
	
	public int getInteger(String name)
	{
		return getInteger(name, 0);
	}
	
	public int getInteger(String name, int deflt)
	{
		Object val = getValue(name);
		if (val != null)
		{
			// A stored Double is truncated toward zero, so 2.9 gives 2, but the string "2.9" is
			// rejected by Integer.parseInt.
			if (val instanceof Number)
				deflt = ((Number)val).intValue();
			else
			{
				try
				{
					deflt = Integer.parseInt((String) val);
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException("Integer value required, but found: " + val);
				}
			}
		}
		return deflt;
	}
	
	public long getLong(String name)
	{
		return getLong(name, 0);
	}
	
	public long getLong(String name, long deflt)
	{
		Object val = getValue(name);
		if (val != null)
		{
			if (val instanceof Number)
				deflt = ((Number)val).longValue();
			else
			{
				try
				{
					deflt = Long.parseLong((String) val);
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException("Integer value required, but found: " + val);
				}
			}
		}
		return deflt;
	}
	
	public float getFloat(String name)
	{
		return getFloat(name, 0);
	}
	
	public float getFloat(String name, float deflt)
	{
		Object val = getValue(name);
		if (val != null)
		{
			if (val instanceof Number)
				deflt = ((Number)val).floatValue();
			else
			{
				try
				{
					// The text is parsed as a double and then narrowed to float.
					deflt = (float) Double.parseDouble((String) val);
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException("Float value required, but found: " + val);
				}
			}
		}
		return deflt;
	}
	
	public double getDouble(String name)
	{
		return getDouble(name, 0);
	}
	
	/**
	 * The default is typed as float, so a default like 0.1 is rounded to float precision before
	 * being widened to double.
	 */
	public double getDouble(String name, float deflt)
	{
		Object val = getValue(name);
		double r;
		if (val == null)
			r = deflt;
		else if (val instanceof Number)
			r = ((Number)val).doubleValue();
		else
		{
			try
			{
				r = Double.parseDouble((String) val);
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("Float value required, but found: " + val);
			}
		}
		return r;
	}
	
	public String getString(String name)
	{
		return getString(name, null);
	}
	
	public String getString(String name, String deflt)
	{
		Object val = getValue(name);
		// Any stored object is rendered with String.valueOf, so a Boolean reads as "true".
		return val != null ? String.valueOf(val) : deflt;
	}
	
	public Object getObject(String name)
	{
		return getValue(name);
	}
	
	public <T extends Enum<T>> T getEnum(String name, Class<T> enumClass)
	{
		return getEnum(name, enumClass, null);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Enum<T>> T getEnum(String name, Class<T> enumClass, T e)
	{
		Object o = e;
		Object val = getValue(name);
		if (val != null)
		{
			// Accepts a constant of the enum itself or its exact, case-sensitive name. For
			// example, "fire" for a constant FIRE throws IllegalArgumentException.
			if (enumClass.isInstance(val))
				o = val;
			else
			{
				try
				{
					o = Enum.valueOf(enumClass, String.valueOf(val));
				}
				catch (Exception e1)
				{
					throw new IllegalArgumentException("Enum value of type " + enumClass.getName() + "required, but found: " + val);
				}
			}
		}
		return (T)o;
	}
	
	public StatsSet set(String name, Object value)
	{
		_set.put(name, value);
		onSetValue(name);
		
		return this;
	}
	
	public <T> StatsSet set(String name, T[] array)
	{
		// The array is stored as the result of Base64.encodeObject rather than as the array
		// itself, and onSetValue is not called. Read it back with getArray.
		_set.put(name, Base64.encodeObject(array));

		return this;
	}
	
	
	@SuppressWarnings("unchecked")
	public <T> T[] getArray(String name, T[] dflt)
	{
		// A present value is decoded from its toString, so getArray expects a value stored by
		// set(name, T[]). An absent name returns dflt.
		return _set.containsKey(name) ? 
				(T[])Base64.decodeToObject(_set.get(name).toString()) 
				: dflt;
	}
	
	/**
	 * Hook for subclasses, called after set(name, value) and after unset. It does nothing here.
	 */
	protected void onSetValue(String name)
	{

	}

	public void unset(String name)
	{
		_set.remove(name);
		onSetValue(name);
	}

	public String serialize()
	{
		Properties p = new Properties();
		for (Entry<String, Object> e : this)
		{
			// Every value is stored as its toString, so types are lost. An Integer 5 comes back
			// from unserialize as the String "5", which the typed getters still parse. A null
			// value throws NullPointerException here.
			p.setProperty(e.getKey(), e.getValue().toString());
		}
		// Written in the properties format that unserialize loads.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			p.store(bos, null);
		} catch (IOException e) {
		}
		return bos.toString();
	}

	public void unserialize(String val)
	{
		Properties p = new Properties();
		
		ByteArrayInputStream bis = new ByteArrayInputStream(val.getBytes());
		try {
			p.load(bis);
			// Each loaded entry goes through set(name, value), so onSetValue fires per key.
			// Existing keys that are absent from the text are kept.
			for (Entry<Object, Object> e : p.entrySet())
			{
				set(e.getKey().toString(), e.getValue());
			}
		} catch (IOException e) {
		}
	}

	@Override
	public Iterator<Entry<String, Object>> iterator()
	{
		// Iterates the live entry set, so the order is HashMap order, not insertion order.
		return _set.entrySet().iterator();
	}
}
