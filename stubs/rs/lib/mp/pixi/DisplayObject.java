// Plain stand-in for the engine's display object: values are held, nothing is drawn.
package rs.lib.mp.pixi;

public class DisplayObject {
    private String name;
    private Container parent;
    private float x;
    private float y;
    private float width;
    private float height;
    private float scale = 1f;
    private float alpha = 1f;
    private float rotation;
    private boolean visible = true;
    private boolean interactive;
    private boolean disposed;
    private float[] colorTransform;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getNameHash() { return name == null ? 0 : name.hashCode(); }

    public Container getParent() { return parent; }
    void setParent(Container parent) { this.parent = parent; }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }

    public boolean isVisible() { return visible; }
    public boolean getVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isInteractive() { return interactive; }
    public void setInteractive(boolean interactive) { this.interactive = interactive; }

    /** The colour transform (8 values: multipliers r, g, b, a, then offsets), or null. */
    public float[] getColorTransform() { return colorTransform; }
    public void setColorTransform(float[] colorTransform) { this.colorTransform = colorTransform; }

    /** The colour transform, created as the identity when there is none yet. */
    public float[] requestColorTransform() {
        if (colorTransform == null) {
            colorTransform = new float[] {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
        }
        return colorTransform;
    }

    /** Nothing is drawn, so the held transform is all there is to apply. */
    public void applyColorTransform() {
    }

    /** The stage this object is on, or null. */
    public Stage getStage() {
        DisplayObject o = this;
        while (o.parent != null) {
            o = o.parent;
        }
        return o instanceof Stage ? (Stage) o : null;
    }

    public boolean isDisposed() { return disposed; }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (parent != null) {
            parent.removeChild(this);
        }
        doDispose();
    }

    protected void doDispose() {
    }
}
