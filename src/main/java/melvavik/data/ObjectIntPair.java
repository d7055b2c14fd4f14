/*
 * Pairs an object key with an int value, both fixed at construction.
 */
package melvavik.data;

public class ObjectIntPair<E> {
    private E _k;
    private int _v;

    public ObjectIntPair(E k, int v) {
        this._k = k;
        this._v = v;
    }

    public E getKey() {
        return _k;
    }

    public int getValue() {
        return _v;
    }
}
