/*
 * Positional counterpart of ValueMap: a list of loosely typed cells read through checks-then-cast
 * getters that fall back to an empty string, zero, false, an empty array, a write-dropping empty
 * map or the current time. Only a null or mistyped cell falls back; an index out of range still
 * throws from get.
 */
package ru.jalnenor.utils;

import java.util.ArrayList;
import java.util.Calendar;

public class ValueRow extends ArrayList<Object> {
	private static final String EMPTY_STRING = "";

	private static final long serialVersionUID = 1l;

	private static final byte[] EMPTY_ARRAY = new byte[0];
	
	/**
	 * ValueRow keeps its own write-dropping empty map because ValueMap's is private.
	 */
	private static final ValueMap EMPTY_MAP = new ValueMap() {
		private static final long serialVersionUID = 1l;
		public Object put(String key, Object value) {
			return null;
		};
	};
	
	public double getDouble(int i) {
		Object o = get(i);
		// The Calendar check comes first, so a date reads as its epoch milliseconds; a non-numeric
		// cell gives 0.0.
		return o instanceof Calendar ? ((Calendar) o).getTimeInMillis() : o instanceof Number ? ((Number) o).doubleValue() : 0.0d;
	}
	
	public boolean isDecimal(int index) {
		return get(index) instanceof Number;
	}
	
	public boolean isString(int index) {
		return get(index) instanceof String;
	}
	
	public boolean isBoolean(int index) {
		return get(index) instanceof Boolean;
	}
	
	public boolean isByteArray(int index) {
		Object o = get(index);
		return o == null ? false : byte[].class.isAssignableFrom(o.getClass());
	}
	
	public boolean isMap(int index) {
		return get(index) instanceof ValueMap;
	}
	
	public boolean isDate(int index) {
		return get(index) instanceof Calendar;
	}
	
	public int getDecimal(int index) {
		// intValue truncates, so 3.7 gives 3, and a Long above the int range wraps.
		return isDecimal(index) ? ((Number) get(index)).intValue() : 0;
	}
	
	public String getString(int index) {
		return isString(index) ? get(index).toString() : EMPTY_STRING;
	}
	
	public boolean getBoolean(int index) {
		return isBoolean(index) ? ((Boolean) get(index)).booleanValue() : false;
	}
	
	public byte[] getByteArray(int index) {
		return isByteArray(index) ? (byte[]) get(index) : EMPTY_ARRAY;
	}
	
	public ValueMap getValueMap(int index) {
		return isMap(index) ? (ValueMap) get(index) : EMPTY_MAP;
	}
	
	public Calendar getDate(int index) {
		return isDate(index) ? (Calendar) get(index) : Calendar.getInstance();
	}
	
	/**
	 * Uses the same mapping as ValueMap.getType, with Integer also reported as long.class.
	 */
	public Class<?> getType(int index) {
		Object o = get(index);
		return o instanceof Float ? float.class :
			   o instanceof Long ? long.class :
			   o instanceof Integer ? long.class : 
			   o instanceof String ? String.class : 
			   o instanceof Boolean ? boolean.class :
			   o == null ? Void.class : o.getClass();		 
	}

}
