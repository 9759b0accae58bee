// Plain stand-in for the engine's convex shape: points, texture coordinates and colour held, nothing drawn.
package rs.lib.mp.pixi;

import geom.Vec2;

public class Convex extends DisplayObject {
    private int color;
    private Vec2[] points = new Vec2[0];
    private Vec2[] uvs = new Vec2[0];
    private Texture texture;

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public Vec2[] getPoints() { return points; }
    public void setPoints(Vec2[] points) { this.points = points; }
    public Vec2[] getUvs() { return uvs; }
    public void setUvs(Vec2[] uvs) { this.uvs = uvs; }
    public Texture getTexture() { return texture; }
    public void setTexture(Texture texture) { this.texture = texture; }
}
