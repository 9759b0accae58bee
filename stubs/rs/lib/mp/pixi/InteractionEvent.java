// Plain stand-in for the engine's interaction event: a tap on a display object.
package rs.lib.mp.pixi;

public class InteractionEvent {
    private final DisplayObject target;
    private final float x;
    private final float y;

    public InteractionEvent(DisplayObject target, float x, float y) {
        this.target = target;
        this.x = x;
        this.y = y;
    }

    public DisplayObject getTarget() { return target; }
    public float getX() { return x; }
    public float getY() { return y; }
}
