// Plain stand-in for the engine's spine track entry: an animation playing on a track. Its time
// advances with the ticker; it loops or completes and tells its listener on start (0),
// interrupt (1), end (2), complete (3) and on events added with SpineAnimationData.addEvent (5).
// As in the engine, an entry that has ended, or was dropped from its track's queue, is disposed
// and no longer names an animation (callers holding it see that it plays no more).
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public class SpineTrackEntry {
    public static final int START = 0;
    public static final int INTERRUPT = 1;
    public static final int END = 2;
    public static final int COMPLETE = 3;
    public static final int EVENT = 5;

    private final SpineAnimationState state;
    private final int trackIndex;
    private final String animationName;
    private final float duration;
    private boolean loop;
    private float trackTime;
    private float timeScale = 1f;
    private float alpha = 1f;
    private float mixDuration;
    private float delay;
    private boolean reverse;
    private boolean stopped;
    boolean started;
    boolean ended;
    private boolean disposed;
    private Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> listener;
    private final List<Function0<Unit>> onComplete = new ArrayList<>();

    SpineTrackEntry(SpineAnimationState state, int trackIndex, String animationName, float duration, boolean loop) {
        this.state = state;
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.duration = duration;
        this.loop = loop;
    }

    public int getTrackIndex() { return trackIndex; }
    public String getAnimationName() { return disposed ? null : animationName; }
    /** A real entry is never null; unknown animations do not occur in the stand-in. */
    public boolean isNull() { return false; }
    public boolean getLoop() { return loop; }
    public void setLoop(boolean loop) { this.loop = loop; }
    public float getTrackTime() { return trackTime; }
    public void setTrackTime(float trackTime) { this.trackTime = trackTime; }
    public float getTrackDuration() { return duration; }
    public float getTrackRemainingTime() { return Math.max(0f, duration - trackTime); }
    public float getAnimationStart() { return 0f; }
    public float getAnimationEnd() { return duration; }
    public float getTimeScale() { return timeScale; }
    public void setTimeScale(float timeScale) { this.timeScale = timeScale; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public float getMixDuration() { return mixDuration; }
    public void setMixDuration(float mixDuration) { this.mixDuration = mixDuration; }
    public float getDelay() { return delay; }
    void setDelay(float delay) { this.delay = delay; }
    public boolean getReverse() { return reverse; }
    public void setReverse(boolean reverse) { this.reverse = reverse; }

    /** Complete once the animation has played to its end at least once. */
    public boolean isComplete() { return trackTime >= duration; }

    /** Holds the entry where it is: its time no longer advances. */
    public void stop() { stopped = true; }
    public boolean isStopped() { return stopped; }

    public Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> getListener() {
        return listener;
    }

    public void setListener(Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
        onComplete.clear();
    }

    public void runOnComplete(Function0<Unit> callback) {
        onComplete.add(callback);
    }

    void dispose() { disposed = true; }

    void fire(int type, String eventName) {
        // Entries other than named events carry an empty name: the listeners take a non-null one.
        if (listener != null) listener.invoke(state, type, this, eventName == null ? "" : eventName);
        if (type == COMPLETE) {
            for (Function0<Unit> c : new ArrayList<>(onComplete)) c.invoke();
            onComplete.clear();
        }
    }

    /** Advances the entry by dt seconds (before the time scale): events, then completion. */
    void advance(float dt, SpineAnimationData data) {
        if (!started) {
            started = true;
            fire(START, null);
        }
        if (stopped) return;
        float prev = trackTime;
        trackTime += dt * timeScale;
        if (duration <= 0f || trackTime <= prev) return;
        int firstLoop = (int) Math.floor(prev / duration);
        int lastLoop = loop ? (int) Math.floor(trackTime / duration) : 0;
        for (int k = firstLoop; k <= lastLoop; k++) {
            float base = k * duration;
            for (SpineAnimationData.EventKey e : data.getEvents(animationName)) {
                float t = base + e.time;
                if (t > prev && t <= trackTime) fire(EVENT, e.name);
            }
            float end = base + duration;
            if (end > prev && end <= trackTime) fire(COMPLETE, null);
        }
    }
}
