// Plain stand-in for the engine's display container: holds its children, draws nothing.
package rs.lib.mp.pixi;

import geom.Vec2;
import java.util.ArrayList;
import java.util.List;

public class Container extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() { return children; }

    public void addChild(DisplayObject child) {
        if (child.getParent() != null) {
            child.getParent().removeChild(child);
        }
        children.add(child);
        child.setParent(this);
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) {
            child.setParent(null);
        }
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.getName())) return child;
        }
        return null;
    }

    /** A stage point in this container's space. */
    public Vec2 globalToLocal(Vec2 global) {
        return globalToLocal(global, new Vec2());
    }

    /** A stage point in this container's space, written into out (which may be the point itself). */
    public Vec2 globalToLocal(Vec2 global, Vec2 out) {
        float x = global.v[0];
        float y = global.v[1];
        for (DisplayObject o = this; o != null; o = o.getParent()) {
            x -= o.getX();
            y -= o.getY();
        }
        out.v[0] = x;
        out.v[1] = y;
        return out;
    }

    /** A point of this container's space on the stage. */
    public Vec2 localToGlobal(Vec2 local) {
        Vec2 out = new Vec2(local);
        for (DisplayObject o = this; o != null; o = o.getParent()) {
            out.v[0] += o.getX();
            out.v[1] += o.getY();
        }
        return out;
    }

    @Override
    protected void doDispose() {
        for (DisplayObject child : new ArrayList<>(children)) {
            child.dispose();
        }
    }
}
