// Plain stand-in for the engine's display helpers.
package rs.lib.mp.pixi;

import geom.Vec2;

public class PixiUtil {
    private PixiUtil() {
    }

    /** Writes the object's unscaled width and height into out. */
    public static Vec2 measure(DisplayObject o, Vec2 out) {
        out.v[0] = o.getWidth();
        out.v[1] = o.getHeight();
        return out;
    }
}
