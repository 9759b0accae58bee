// Plain stand-in for the engine's path (a line through points): values held, nothing drawn.
package rs.lib.mp.pixi;

import geom.Vec2;

public class Path extends DisplayObject {
    private final boolean closed;
    private int color;
    private float thickness = 1f;
    private int subdivisions;
    private Vec2[] points = new Vec2[0];
    private Texture texture;

    public Path() {
        this(false);
    }

    public Path(boolean closed) {
        this.closed = closed;
    }

    public boolean isClosed() { return closed; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getThickness() { return thickness; }
    public void setThickness(float thickness) { this.thickness = thickness; }
    public int getSubdivisions() { return subdivisions; }
    public void setSubdivisions(int subdivisions) { this.subdivisions = subdivisions; }
    public Vec2[] getPoints() { return points; }
    public void setPoints(Vec2[] points) { this.points = points; }
    public Texture getTexture() { return texture; }
    public void setTexture(Texture texture) { this.texture = texture; }

    /** The length along the points (back to the first when closed). */
    public float getLength() {
        float length = 0f;
        for (int i = 1; i < points.length; i++) length += points[i].subtract(points[i - 1]).length();
        if (closed && points.length > 1) length += points[0].subtract(points[points.length - 1]).length();
        return length;
    }
}
