package curves;

/**
 * A point of a curve: input x, output y.
 */
public final class CurvePoint {
    /**
     * PointInterpolator expects these points in ascending order of x.
     */
    public final float x;
    public final float y;

    public CurvePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
