// Plain stand-in for the engine's spine bone: position and scale are held.
package rs.lib.mp.spine;

import geom.Vec2;

public class SpineBone {
    private final String name;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float setupX;
    private float setupY;

    public SpineBone(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getWorldX() { return x; }
    public float getWorldY() { return y; }
    public float getScaleX() { return scaleX; }
    public void setScaleX(float scaleX) { this.scaleX = scaleX; }
    public float getScaleY() { return scaleY; }
    public void setScaleY(float scaleY) { this.scaleY = scaleY; }
    public float getScale() { return scaleX; }
    public Vec2 getPosition() { return new Vec2(x, y); }

    /** The bone's place in the setup pose (a placeholder skeleton's "bones"), where it starts. */
    public void setSetup(float x, float y) {
        setupX = x;
        setupY = y;
        this.x = x;
        this.y = y;
    }

    void setToSetupPose() {
        x = setupX;
        y = setupY;
        scaleX = 1f;
        scaleY = 1f;
    }
}
