/*
 * Immutable pair of doubles read back as key and value, where toString gives "first,second", for
 * example "1.5,2.0".
 */
package melvavik.data;

public class DoubleDoublePair {
    private double _f;
    private double _s;

    public DoubleDoublePair(double first, double second) {
        this._f = first;
        this._s = second;
    }

    public double getKey() {
        return _f;
    }

    public double getValue() {
        return _s;
    }

    @Override
    public String toString() {
        return _f + "," + _s;
    }
}
