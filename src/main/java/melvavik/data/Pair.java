/*
 * Mutable two-element pair usable as a Map.Entry. setValue and setKey return the new value rather
 * than the previous one.
 */
package melvavik.data;

import java.util.Map;

public class Pair<F, S> implements Map.Entry<F, S> {
    private F _first;
    private S _second;

    public Pair(F first, S second) {
        this._first = first;
        this._second = second;
    }

    @Override
    public F getKey() {
        return _first;
    }

    @Override
    public S getValue() {
        return _second;
    }

    @Override
    public S setValue(S value) {
        this._second = value;
        return value;
    }

    public F setKey(F key) {
        this._first = key;
        return key;
    }

    @Override
    public int hashCode() {
        // Hashing uses only the first element and throws NullPointerException when it is null.
        // Only hashCode is overridden, so equals compares identity.
        return _first.hashCode();
    }

    @Override
    public String toString() {
        // A String key is printed alone, without the second element, so ("a", 1) prints "a" while
        // (2, 1) prints "2,1".
        if (_first instanceof String) {
            return (String) _first;
        } else
            return (_first == null ? "null" : _first.toString()) + ","
                    + (_second == null ? "null" : _second.toString());
    }

}
