/*
 * Insertion-ordered map from names to loosely typed values. Each getter first checks the stored
 * object's type with the matching is-method and only then casts, so a missing key, a null value or
 * a value of another type gives a default instead of an exception. The typed puts box their
 * argument and all go through put(String, Object). The string form is the XmlSerializer output of
 * the whole map.
 */
package ru.jalnenor.utils;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class ValueMap extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1l;

    /**
     * Shared zero-length result of getByteArray for missing or non-array entries.
     */
    private static final byte[] EMPTY_ARRAY = new byte[0];
    private static String EMPTY_STRING = "";
    /**
     * Writes through put(String, Object), which the typed puts also use, are silently dropped so the
     * shared empty map stays empty.
     */
    private static final ValueMap EMPTY_MAP = new ValueMap() {
        private static final long serialVersionUID = 1l;

        @Override
        public Object put(String key, Object value) {
            return null;
        }
    };

    public void put(String name, long val) {
        put(name, (Object) val);
    }

    public void put(String name, int val) {
        put(name, (Object) val);
    }

    public void put(String name, String val) {
        // The string is copied before it is stored; a null val throws NullPointerException here
        // instead of storing null.
        put(name, (Object) new String(val));
    }

    public void put(String name, boolean val) {
        put(name, (Object) val);
    }

    /**
     * True for any Number subclass, including Float and Double, so getInt truncates a stored 2.9
     * to 2.
     */
    public boolean isDecimal(String name) {
        return get(name) instanceof Number;
    }

    public boolean isBoolean(String name) {
        return get(name) instanceof Boolean;
    }

    public boolean isStream(String name) {
        return get(name) instanceof ByteBuffer;
    }

    public boolean isString(String name) {
        return get(name) instanceof String;
    }

    public boolean isValueMap(String name) {
        return get(name) instanceof ValueMap;
    }

    public int getInt(String name, final int def) {
        return isDecimal(name) ? ((Number) get(name)).intValue() : def;
    }

    public boolean isArray(String name) {
        return get(name) instanceof List<?>;
    }
    
    /**
     * Unchecked cast: the caller chooses E, so a stored list of another List type surfaces as
     * ClassCastException where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public <E extends List<?>> E getArray(String name, E def) {
    	return isArray(name) ? (E) get(name) : def;
    }

    public boolean getBoolean(String name, boolean def) {
        return isBoolean(name) ? ((Boolean) get(name)).booleanValue() : def;
    }

    public String getString(String name, String def) {
        return isString(name) ? (String) get(name) : def;
    }

    public String getString(String name) {
        return getString(name, EMPTY_STRING);
    }

    /**
     * Unlike getString, this formats a value of any type, e.g. an Integer 42 gives "42"; an absent
     * key gives an empty string.
     */
    public String toString(String name) {
		if (!containsKey(name)) {
			return "";
		} else {
			return get(name).toString();
		}
    }

    public ValueMap getValueMap(String name) {
        // A missing or non-map entry yields the shared empty map, whose writes are dropped, so
        // nested lookups can be chained without null checks.
        return isValueMap(name) ? (ValueMap) get(name) : EMPTY_MAP;
    }

    public boolean isByteArray(String name) {
        Object o = get(name);
        // Checks the runtime class instead of using instanceof; null gives false.
        return o == null ? false : byte[].class.isAssignableFrom(o.getClass());
    }

    public byte[] getByteArray(String name) {
        return !isByteArray(name) ? EMPTY_ARRAY : (byte[]) get(name);
    }

    public double getDouble(String name) {
        // A Number converts directly, and a Calendar gives its epoch milliseconds, e.g. a date one
        // second after the epoch reads as 1000.0; anything else gives 0.0.
        return isDecimal(name) ? ((Number) get(name)).doubleValue() : isDate(name) ? getDate(name).getTimeInMillis() : 0.0d;
    }

    public Class<?> getType(String name) {
        Object o = get(name);
        // Integer and Long both report long.class and Float reports float.class; other wrappers
        // such as Double report their own class, and null or absent gives Void.class.
        return o instanceof Float ? float.class : o instanceof Long ? long.class : o instanceof Integer ? long.class : o instanceof String ? String.class : o instanceof Boolean ? boolean.class
                : o == null ? Void.class : o.getClass();
    }

    public String toString() {
        return XmlSerializer.store(this);
    }

    public boolean isDate(String name) {
        return get(name) instanceof Calendar;
    }

    public Calendar getDate(String name) {
        // A missing date gives a new Calendar for the current moment on every call, not a stored
        // object.
        return isDate(name) ? (Calendar) get(name) : Calendar.getInstance();
    }
}
