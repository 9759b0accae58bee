// Plain stand-in for the engine's display container: holds its children, draws nothing.
package rs.lib.mp.pixi;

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

    @Override
    protected void doDispose() {
        for (DisplayObject child : new ArrayList<>(children)) {
            child.dispose();
        }
    }
}
