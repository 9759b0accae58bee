/*
 * Hands PointInterpolator four fixed CurvePoints whose first values rise from 0 to 1 and whose
 * second values rise from 0.3 to 1.
 */
package easing;

import curves.CurvePoint;
import curves.PointInterpolator;

public final class EasingCurve extends PointInterpolator {
    public EasingCurve() {
        super(new CurvePoint[]{
                new CurvePoint(0f, 0.3f),
                new CurvePoint(0.4f, 0.45f),
                new CurvePoint(0.6f, 0.9f),
                new CurvePoint(1f, 1f)
        });
    }
}
