/*
 * Immutable int key paired with a long value, both fixed in the constructor.
 */
package melvavik.data;

public class IntLongPair {
    private int _f;
    private long _s;

    public IntLongPair(int first, long second) {
        _f = first;
        _s = second;
    }

    public int getKey() {
        return _f;
    }

    public long getValue() {
        return _s;
    }
}
