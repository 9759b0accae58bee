/*
 * Keeps x and y in the one public array v, and every array getter hands out that same array, not a
 * copy, so writes through it change the vector. Arithmetic reads v and builds a fresh Vec2. The
 * length methods rescale v in place, and normalize and limit return this so calls can chain.
 */
package geom;

import java.util.Arrays;
import java.util.Random;

/**
 * Two-component vector over one float array, which callers read under several names (v, data,
 * values, coords, xy, position, components, toArray, array). Operations return new vectors, except
 * normalize, limit and setLength, which change this one.
 */
public class Vec2 {
    /**
     * Shared by all vectors; randomInRadius draws both its angle and its radius from it.
     */
    private static final Random random = new Random();
    public final float[] v;

    public Vec2() {
        this(0f, 0f);
    }

    public Vec2(float s) {
        this(s, s);
    }

    public Vec2(float x, float y) {
        v = new float[]{x, y};
    }

    public Vec2(Number x, Number y) {
        this(x.floatValue(), y.floatValue());
    }

    public Vec2(Vec2 other) {
        this(other.v[0], other.v[1]);
    }

    public static Vec2 randomInRadius(float r) {
        double a = random.nextDouble() * 2 * Math.PI;
        // The square root spreads points evenly over the disc's area instead of crowding the
        // centre; for example, with r = 10 a draw of 0.25 gives d = 5.
        double d = r * Math.sqrt(random.nextDouble());
        return new Vec2((float) (Math.cos(a) * d), (float) (Math.sin(a) * d));
    }

    /**
     * Gives a random point inside the disc, not a point on the circle of radius r.
     */
    public static Vec2 fromRadius(float r) {
        return randomInRadius(r);
    }

    public float[] getData() { return v; }
    public float[] data() { return v; }
    public float[] getValues() { return v; }
    public float[] values() { return v; }
    public float[] getCoords() { return v; }
    public float[] coords() { return v; }
    public float[] getXy() { return v; }
    public float[] getPosition() { return v; }
    public float[] getComponents() { return v; }
    public float[] components() { return v; }
    public float[] toArray() { return v; }
    public float[] array() { return v; }

    public float getX() { return v[0]; }
    public void setX(float x) { v[0] = x; }
    public float getY() { return v[1]; }
    public void setY(float y) { v[1] = y; }

    public Vec2 copy() { return new Vec2(v[0], v[1]); }

    public Vec2 add(Vec2 o) { return new Vec2(v[0] + o.v[0], v[1] + o.v[1]); }
    public Vec2 plus(Vec2 o) { return add(o); }
    public Vec2 subtract(Vec2 o) { return new Vec2(v[0] - o.v[0], v[1] - o.v[1]); }
    public Vec2 sub(Vec2 o) { return subtract(o); }
    public Vec2 minus(Vec2 o) { return subtract(o); }
    public Vec2 scale(float k) { return new Vec2(v[0] * k, v[1] * k); }
    public Vec2 mul(float k) { return scale(k); }
    public Vec2 times(float k) { return scale(k); }
    /**
     * Plain float division, so k = 0 gives infinite components, or NaN for a zero component, and
     * throws nothing.
     */
    public Vec2 div(float k) { return new Vec2(v[0] / k, v[1] / k); }
    public Vec2 multiply(Vec2 o) { return new Vec2(v[0] * o.v[0], v[1] * o.v[1]); }
    public float dot(Vec2 o) { return v[0] * o.v[0] + v[1] * o.v[1]; }

    public float getLength() { return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]); }
    public float length() { return getLength(); }

    /**
     * Scales both components by length / l; for example, (3, 4) with length 10 has l = 5, and the
     * factor 2 gives (6, 8).
     */
    public void setLength(float length) {
        float l = getLength();
        // A zero vector has no direction, so it stays (0, 0) whatever length is asked.
        if (l > 0f) {
            v[0] *= length / l;
            v[1] *= length / l;
        }
    }

    /**
     * A zero vector comes back as (0, 0), not as a unit vector.
     */
    public Vec2 normalize() {
        setLength(1f);
        return this;
    }

    /**
     * Normalizes a copy, so this vector keeps its length.
     */
    public Vec2 normalized() { return copy().normalize(); }

    public Vec2 limit(float max) {
        // Only shortens: (6, 8) with max 5 becomes (3, 4), and shorter vectors are left as they
        // are.
        if (getLength() > max) setLength(max);
        return this;
    }

    /** Rotated by the angle in radians. */
    public Vec2 rotate(float angle) {
        // With y up, a positive angle turns counter-clockwise; (1, 0) turned by π/2 gives about
        // (0, 1).
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return new Vec2(v[0] * c - v[1] * s, v[0] * s + v[1] * c);
    }

    @Override
    public String toString() { return "Vec2" + Arrays.toString(v); }
}
