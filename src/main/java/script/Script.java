package script;

import java.util.ArrayList;
import java.util.List;
import rs.lib.mp.pixi.Ticker;

/**
 * A script: starts once, runs on its ticker's steps until it finishes or is cancelled, then tells
 * its listeners. Actor scripts and controllers are scripts. Java, so that Kotlin callers may use
 * both the property and the call form (ticker, isFinished, isRunning).
 */
public class Script {
    public interface Listener {
        void onFinish(Script script);
    }

    private boolean started;
    private boolean finished;
    private boolean cancelled;
    private Ticker ticker;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Ticks before start or after finish are ignored.
     */
    private final Ticker.Listener tick = dt -> {
        if (isRunning()) doTick(dt);
    };

    public boolean isStarted() { return started; }
    public boolean isFinished() { return finished; }
    public boolean isCancelled() { return cancelled; }
    public boolean isRunning() { return started && !finished; }

    /** The ticker whose steps run doTick; set before start. */
    public Ticker getTicker() { return ticker; }
    public void setTicker(Ticker ticker) { this.ticker = ticker; }

    public void addListener(Listener listener) {
        // Each listener is held once, however often it is added.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public final void start() {
        if (started) return;
        started = true;
        if (ticker != null) ticker.add(tick);
        doInit();
        // doInit may already have finished the script; doStart is then skipped.
        if (!finished) doStart();
    }

    public final void finish() {
        if (!started || finished) return;
        finished = true;
        if (ticker != null) ticker.remove(tick);
        doFinish();
        // Iterates a copy, so a listener may remove itself or others during onFinish.
        for (Listener l : new ArrayList<>(listeners)) l.onFinish(this);
    }

    public final void cancel() {
        if (finished) return;
        cancelled = true;
        // Lets finish() run on a script never started; doFinish and the listeners still run.
        started = true;
        finish();
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doTick(long deltaMs) {
    }

    protected void doFinish() {
    }
}
