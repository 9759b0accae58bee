// Plain stand-in for the engine's stage: the root container of a renderer, with the view's size.
package rs.lib.mp.pixi;

public class Stage extends Container {
    private final Renderer renderer;

    public Stage(Renderer renderer) {
        this.renderer = renderer;
        setName("stage");
    }

    public Renderer getRenderer() { return renderer; }
}
