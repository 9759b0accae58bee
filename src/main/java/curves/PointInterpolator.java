package curves;

import android.view.animation.Interpolator;

/**
 * Curve through the given points (in order of x), straight between neighbours; inputs before the
 * first point or after the last take that point's value.
 */
public class PointInterpolator implements Interpolator {
    private final CurvePoint[] points;

    public PointInterpolator(CurvePoint[] points) {
        this.points = points;
    }

    @Override
    public float getInterpolation(float input) {
        // Needs at least one point, since an empty array throws here.
        if (input <= points[0].x) return points[0].y;
        for (int i = 1; i < points.length; i++) {
            CurvePoint a = points[i - 1];
            CurvePoint b = points[i];
            if (input <= b.x) {
                // Straight line between neighbours. For example, (0, 0) and (1, 2) at input 0.5
                // give 1.
                return a.y + (b.y - a.y) * (input - a.x) / (b.x - a.x);
            }
        }
        return points[points.length - 1].y;
    }
}
