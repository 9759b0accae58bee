// Plain stand-in for the engine's pointer event: a tap at a stage point.
package rs.lib.mp.pixi;

public class PointerEvent extends InteractionEvent {
    public PointerEvent(DisplayObject target, float x, float y) {
        super(target, x, y);
    }
}
