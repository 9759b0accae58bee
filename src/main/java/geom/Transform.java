/*
 * Stores three floats in one array; every array accessor returns that same array, so a write
 * through any of them changes the vector.
 */
package geom;

/**
 * Three-component vector (a position or a velocity) over one float array, read under several
 * names.
 */
public class Transform {
    public final float[] v;

    public Transform(float s) {
        this(s, s, s);
    }

    public Transform(float x, float y, float z) {
        v = new float[]{x, y, z};
    }

    /**
     * Copies x and y out of the Vec2's array, so later changes to that Vec2 do not reach this one.
     */
    public Transform(Vec2 xy, float z) {
        this(xy.v[0], xy.v[1], z);
    }

    public float[] getData() { return v; }
    public float[] data() { return v; }
    public float[] getValues() { return v; }
    public float[] values() { return v; }
    public float[] getComponents() { return v; }
    public float[] getXyz() { return v; }
    public float[] array() { return v; }

    public float getX() { return v[0]; }
    public float getY() { return v[1]; }
    public float getZ() { return v[2]; }
    public void setZ(float z) { v[2] = z; }

    /**
     * Euclidean length; for (3, 4, 0) it gives 5.
     */
    public float length() { return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]); }

    @Override
    public String toString() { return "Transform[" + v[0] + ", " + v[1] + ", " + v[2] + "]"; }
}
