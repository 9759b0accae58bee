// Plain stand-in for the engine's frame ticker: one per landscape, driven from the Android main
// looper at a fixed frame step. Scripts, controllers and spine objects advance on its ticks, so
// the main looper's clock (Robolectric's too) moves the landscape.
package rs.lib.mp.pixi;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Ticker {
    /** The fixed frame step, in ms. */
    public static final long FRAME_MS = 25;

    public interface Listener {
        void onTick(long deltaMs);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private long time;
    private boolean paused;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            handler.postDelayed(this, FRAME_MS);
            if (!paused) {
                tick(FRAME_MS);
            }
        }
    };

    public void start() {
        if (running) return;
        running = true;
        handler.postDelayed(frame, FRAME_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(frame);
    }

    /** Advances the time and every listener by one step. */
    public void tick(long deltaMs) {
        time += deltaMs;
        for (Listener l : new ArrayList<>(listeners)) {
            if (listeners.contains(l)) {
                l.onTick(deltaMs);
            }
        }
    }

    public void add(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void remove(Listener listener) {
        listeners.remove(listener);
    }

    /** Ticker time in ms (the sum of the steps run). */
    public long getTime() { return time; }

    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }
    public boolean isRunning() { return running; }
}
