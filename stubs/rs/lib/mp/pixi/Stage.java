// Plain stand-in for the engine's stage: the root container of a renderer, sized as the view,
// telling its motion listeners of each press, move and release.
package rs.lib.mp.pixi;

import rs.core.event.Event;

public class Stage extends Container {
    private final Renderer renderer;
    public final Event<RsMotionEvent> onMotion = new Event<>();

    public Stage(Renderer renderer) {
        this.renderer = renderer;
        setName("stage");
    }

    public Renderer getRenderer() { return renderer; }
}
