/*
 * Immutable pair of float coordinates with value equality.
 */
package app.ui2;

public final class NormPoint {
    public final float x;
    public final float y;

    public NormPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NormPoint)) return false;
        NormPoint o = (NormPoint) other;
        // Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, matching
        // Float.hashCode so equal points always hash alike.
        if (Float.compare(x, o.x) != 0) return false;
        return Float.compare(y, o.y) == 0;
    }

    @Override
    public int hashCode() {
        int result = Float.hashCode(x);
        result = result * 31 + Float.hashCode(y);
        return result;
    }

    @Override
    public String toString() {
        return "NormPoint(x=" + x + ", y=" + y + ")";
    }
}
