// Plain stand-in for the engine's sprite tree dump: one line per display object, indented by depth.
package rs.lib.mp.pixi;

public class SpriteTreeDumper {
    private SpriteTreeDumper() {
    }

    public static String dump(DisplayObject root) {
        StringBuilder sb = new StringBuilder();
        dump(root, 0, sb);
        return sb.toString();
    }

    private static void dump(DisplayObject o, int depth, StringBuilder sb) {
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(o.getClass().getSimpleName());
        if (o.getName() != null) sb.append(" \"").append(o.getName()).append('"');
        sb.append(" x=").append(o.getX()).append(" y=").append(o.getY());
        if (!o.isVisible()) sb.append(" hidden");
        sb.append('\n');
        if (o instanceof Container) {
            for (DisplayObject child : ((Container) o).getChildren()) {
                dump(child, depth + 1, sb);
            }
        }
    }
}
