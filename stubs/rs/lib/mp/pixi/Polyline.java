// Plain stand-in for the engine's poly line: colour, alpha and width are held, nothing is drawn.
package rs.lib.mp.pixi;

import geom.Vec2;

public class Polyline extends DisplayObject {
    private int color;
    private float lineWidth = 1f;
    private Vec2[] points = new Vec2[0];
    private Object[] colors = new Object[0];

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public Vec2[] getPoints() { return points; }
    public void setPoints(Vec2[] points) { this.points = points; }
    /** One colour per point (held as given). */
    public Object[] getColors() { return colors; }
    public void setColors(Object[] colors) { this.colors = colors; }
}
