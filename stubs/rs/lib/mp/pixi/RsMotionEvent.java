// Plain stand-in for the engine's motion event: a press, move or release at a stage point.
package rs.lib.mp.pixi;

public class RsMotionEvent {
    public static final int DOWN = 0;
    public static final int MOVE = 1;
    public static final int UP = 2;
    public static final int CANCEL = 3;

    private final int action;
    private final float x;
    private final float y;
    private boolean consumed;

    public RsMotionEvent(int action, float x, float y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public int getAction() { return action; }
    public float getX() { return x; }
    public float getY() { return y; }
    public boolean isDown() { return action == DOWN; }
    public boolean isCancelled() { return action == CANCEL; }
    public boolean getConsumed() { return consumed; }
    public void setConsumed(boolean consumed) { this.consumed = consumed; }
}
