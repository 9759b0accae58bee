// Plain stand-in for the engine's actor: a display container placed in the landscape's world
// (x right, y up, z away from the viewer) around its content; nothing is drawn.
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;

public class Actor extends Container {
    private float worldX;
    private float worldY;
    private float worldZ;
    private DisplayObject content;

    public Actor() {
    }

    public Actor(DisplayObject content) {
        setContent(content);
    }

    public DisplayObject getContent() { return content; }

    public void setContent(DisplayObject content) {
        if (this.content != null) removeChild(this.content);
        this.content = content;
        if (content != null) addChild(content);
    }

    public float getWorldX() { return worldX; }
    public void setWorldX(float worldX) { this.worldX = worldX; }
    public float getWorldY() { return worldY; }
    public void setWorldY(float worldY) { this.worldY = worldY; }
    public float getWorldZ() { return worldZ; }
    public void setWorldZ(float worldZ) { this.worldZ = worldZ; }
}
