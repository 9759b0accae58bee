// Plain stand-in for the engine's solid quad: size and colour are held, nothing is drawn.
package rs.lib.mp.pixi;

public class Quad extends Container {
    private int color;

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
}
