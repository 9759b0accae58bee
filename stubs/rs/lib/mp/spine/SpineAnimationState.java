// Plain stand-in for the engine's spine animation state: tracks of entries, each with a queue.
// Every animation the code names exists (unless its placeholder skeleton lists it as lacking) and lasts DEFAULT_DURATION at time scale 1, or up to the
// frame after its last added event when that comes later.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

public class SpineAnimationState {
    /** The one default duration of every animation, in seconds. */
    public static final float DEFAULT_DURATION = 2f;
    /** The name of the entry that an empty animation puts on a track. */
    public static final String EMPTY = "<empty>";

    private final SpineAnimationData data;
    private final List<SpineTrackEntry> current = new ArrayList<>();
    private final List<List<SpineTrackEntry>> queues = new ArrayList<>();

    public SpineAnimationState(SpineAnimationData data) {
        this.data = data;
    }

    public SpineAnimationData getData() { return data; }

    public boolean isNull() { return false; }

    public boolean hasAnimation(String name) {
        return name != null && !name.isEmpty() && !data.lacks(name);
    }

    public float getAnimationDuration(String name) {
        float duration = DEFAULT_DURATION;
        for (SpineAnimationData.EventKey key : data.getEvents(name)) {
            duration = Math.max(duration, key.time + 1f / SpineAnimationData.FPS);
        }
        return duration;
    }

    private void ensure(int track) {
        while (current.size() <= track) {
            current.add(null);
            queues.add(new ArrayList<>());
        }
    }

    /**
     * The entry playing on a track, or null when the track is empty. As in the engine, an empty
     * entry that an animation is queued behind (with a delay) stays the track's current entry.
     */
    public SpineTrackEntry getCurrent(int track) {
        if (track >= current.size()) return null;
        SpineTrackEntry e = current.get(track);
        return e == null || EMPTY.equals(e.getAnimationName()) && queues.get(track).isEmpty() ? null : e;
    }

    private void replace(int track, SpineTrackEntry entry) {
        ensure(track);
        SpineTrackEntry old = current.get(track);
        if (old != null && !old.ended) {
            old.ended = true;
            old.fire(SpineTrackEntry.INTERRUPT, null);
            old.fire(SpineTrackEntry.END, null);
            old.dispose();
        }
        for (SpineTrackEntry queued : queues.get(track)) queued.dispose();
        queues.get(track).clear();
        current.set(track, entry);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        SpineTrackEntry entry = new SpineTrackEntry(this, track, name, getAnimationDuration(name), loop);
        replace(track, entry);
        return entry;
    }

    /** Queues an animation after the last one on the track; delay <= 0 counts from its end. */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop, float delay) {
        ensure(track);
        SpineTrackEntry entry = new SpineTrackEntry(this, track, name, getAnimationDuration(name), loop);
        List<SpineTrackEntry> queue = queues.get(track);
        SpineTrackEntry last = queue.isEmpty() ? current.get(track) : queue.get(queue.size() - 1);
        if (last == null) {
            current.set(track, entry);
            entry.setDelay(delay);
            return entry;
        }
        entry.setDelay(delay <= 0f ? Math.max(0f, endOf(last) + delay) : delay);
        queue.add(entry);
        return entry;
    }

    /**
     * When a queued entry is due on the last one's track time: the end of a looping entry's first
     * loop; for an entry that does not loop, its end, or now when it has already completed (as the
     * engine counts it), so the queued entry starts from its beginning and fires its events.
     */
    private static float endOf(SpineTrackEntry last) {
        float duration = last.getTrackDuration();
        if (duration <= 0f) return last.getTrackTime();
        if (last.getLoop()) return duration;
        return Math.max(duration, last.getTrackTime());
    }

    public SpineTrackEntry setEmptyAnimation(int track, float mix) {
        SpineTrackEntry entry = new SpineTrackEntry(this, track, EMPTY, 0f, false);
        entry.setMixDuration(mix);
        replace(track, entry);
        return entry;
    }

    public void setEmptyAnimations(float mix) {
        for (int i = 0; i < current.size(); i++) {
            setEmptyAnimation(i, mix);
        }
    }

    public SpineTrackEntry addEmptyAnimation(int track, float mix, float delay) {
        SpineTrackEntry entry = addAnimation(track, EMPTY, false, delay);
        entry.setMixDuration(mix);
        return entry;
    }

    public void clearTrack(int track) {
        if (track < current.size()) replace(track, null);
    }

    public void clearTracks() {
        for (int i = 0; i < current.size(); i++) {
            replace(i, null);
        }
    }

    /** Advances every track by dt seconds; a queued entry starts once its delay has passed. */
    public void update(float dt) {
        for (int i = 0; i < current.size(); i++) {
            SpineTrackEntry e = current.get(i);
            if (e == null) continue;
            if (e.getTrackTime() == 0f && !e.started && e.getDelay() > 0f) {
                e.setDelay(e.getDelay() - dt);
                if (e.getDelay() > 0f) continue;
            }
            e.advance(dt, data);
            List<SpineTrackEntry> queue = queues.get(i);
            if (current.get(i) == e && !queue.isEmpty() && !e.isStopped()
                    && e.getTrackTime() >= queue.get(0).getDelay()) {
                SpineTrackEntry next = queue.remove(0);
                float over = e.getTrackTime() - next.getDelay();
                // Behind a looping entry, a queued one gets only this update's time past its due
                // time: a clip queued behind a walk that has looped for a while plays from its start
                if (e.getLoop()) over = Math.min(over, dt * e.getTimeScale());
                e.ended = true;
                e.fire(SpineTrackEntry.END, null);
                e.dispose();
                current.set(i, next);
                next.setTrackTime(0f);
                next.advance(over / Math.max(next.getTimeScale(), 1e-6f), data);
            }
        }
    }
}
