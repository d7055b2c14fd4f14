/*
 * Immutable pair of ints: getKey returns the first and getValue the second.
 */
package melvavik.data;

public class IntIntPair {
    private int _f;
    private int _s;

    public IntIntPair(int first, int second) {
        this._f = first;
        this._s = second;
    }

    public int getKey() {
        return _f;
    }

    public int getValue() {
        return _s;
    }
}
