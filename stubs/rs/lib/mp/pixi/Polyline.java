// Plain stand-in for the engine's poly line: colour, alpha and width are held, nothing is drawn.
package rs.lib.mp.pixi;

public class Polyline extends DisplayObject {
    private int color;
    private float lineWidth = 1f;

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
}
