// Plain stand-in for the engine's texture: a named region of an atlas, never drawn.
package rs.lib.mp.pixi;

public class Texture {
    private final String name;

    public Texture(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
