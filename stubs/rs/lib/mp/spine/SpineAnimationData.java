// Plain stand-in for the engine's spine animation data: the default mix, the events added to
// animations (at frame / 30 s) and the animations a placeholder skeleton lacks.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpineAnimationData {
    /** The frame rate of event frames. */
    public static final float FPS = 30f;

    public static final class EventKey {
        public final float time;
        public final String name;

        EventKey(float time, String name) {
            this.time = time;
            this.name = name;
        }
    }

    private final Map<String, List<EventKey>> events = new HashMap<>();
    private final Set<String> lacking = new HashSet<>();
    private float defaultMix;

    public void addEvent(String animation, int frame, String event) {
        List<EventKey> list = events.get(animation);
        if (list == null) {
            list = new ArrayList<>();
            events.put(animation, list);
        }
        list.add(new EventKey(frame / FPS, event));
    }

    /** Marks an animation that the skeleton does not have (every other name exists). */
    public void addLacking(String animation) {
        lacking.add(animation);
    }

    public boolean lacks(String animation) {
        return lacking.contains(animation);
    }

    /** Takes the events and lacking animations of another skeleton's data (the loaded skeleton's, into the actor's own). */
    public void addEvents(SpineAnimationData other) {
        lacking.addAll(other.lacking);
        for (Map.Entry<String, List<EventKey>> e : other.events.entrySet()) {
            for (EventKey key : e.getValue()) addEvent(e.getKey(), Math.round(key.time * FPS), key.name);
        }
    }

    public List<EventKey> getEvents(String animation) {
        List<EventKey> list = events.get(animation);
        return list == null ? new ArrayList<>() : list;
    }

    public float getDefaultMix() { return defaultMix; }
    public void setDefaultMix(float defaultMix) { this.defaultMix = defaultMix; }
}
