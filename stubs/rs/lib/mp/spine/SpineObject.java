// Plain stand-in for the engine's spine object: a display object holding a skeleton and its
// animation state. It advances with the landscape ticker while playing; nothing is drawn.
package rs.lib.mp.spine;

import geom.Vec2;
import java.util.HashMap;
import java.util.Map;
import rs.core.event.Event;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.Ticker;

public class SpineObject extends Container {
    private final SpineAnimationData stateData = new SpineAnimationData();
    private final SpineAnimationState state = new SpineAnimationState(stateData);
    private SpineSkeleton skeleton = new SpineSkeleton();
    private final Map<String, float[]> slotColorTransforms = new HashMap<>();
    private final Map<String, Integer> attachmentColors = new HashMap<>();
    private final Map<String, SpineObject> slotSkeletons = new HashMap<>();
    private String[] skeletonFiles;
    private Object texture;
    private boolean loaded;
    private boolean playing = true;
    private boolean useCulling;
    private Ticker ticker;
    private final Ticker.Listener tick = dt -> update(dt / 1000f);

    public final Event<SpineObject> onPreUpdate = new Event<>();
    public final Event<SpineObject> onPostUpdate = new Event<>();
    public Event<SpineObject> getOnPostUpdate() { return onPostUpdate; }

    private String skeletonFile;

    public SpineObject(String[] skeletonFiles) {
        this.skeletonFiles = skeletonFiles;
    }

    public String[] getSkeletonFiles() { return skeletonFiles; }

    public void setSkeletonFiles(String[] skeletonFiles) { this.skeletonFiles = skeletonFiles; }

    /** Marks the object loaded; texture is whatever the loader read. */
    public void setLoaded(Object texture) {
        this.texture = texture;
        loaded = true;
    }

    public boolean isLoaded() { return loaded; }
    public Object getTexture() { return texture; }

    public SpineAnimationState getState() { return state; }
    public SpineAnimationData getStateData() { return stateData; }
    public SpineSkeleton getSkeleton() { return skeleton; }
    public void setSkeleton(SpineSkeleton skeleton) { this.skeleton = skeleton; }

    /** The skeleton file in use, one of the loaded files (an actor may load several). */
    public String getSkeletonFile() { return skeletonFile != null ? skeletonFile : skeletonFiles.length > 0 ? skeletonFiles[0] : null; }
    public void setSkeleton(String file) { this.skeletonFile = file; }

    public boolean getPlaying() { return playing; }
    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean playing) { this.playing = playing; }
    public boolean getUseCulling() { return useCulling; }
    public void setUseCulling(boolean useCulling) { this.useCulling = useCulling; }
    public float getDefaultMix() { return stateData.getDefaultMix(); }
    public void setDefaultMix(float mix) { stateData.setDefaultMix(mix); }

    /** Advances with the given ticker from now on (null stops it). */
    public void setTicker(Ticker ticker) {
        if (this.ticker != null) this.ticker.remove(tick);
        this.ticker = ticker;
        if (ticker != null) ticker.add(tick);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return state.setAnimation(track, name, loop);
    }

    /** With queue set, the animation is added after the track's current one. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queue) {
        return queue ? state.addAnimation(track, name, loop, 0f) : state.setAnimation(track, name, loop);
    }

    /** Advances the animation state by dt seconds while playing. */
    public void update(float dt) {
        onPreUpdate.dispatch(this);
        if (playing) state.update(dt);
        onPostUpdate.dispatch(this);
    }

    public void setSlotColorTransform(String slot, float[] transform) {
        slotColorTransforms.put(slot, transform);
    }

    public void setSlotColorTransform(String slot, float[] transform, boolean recursive) {
        setSlotColorTransform(slot, transform);
    }

    public float[] getSlotColorTransform(String slot) { return slotColorTransforms.get(slot); }

    public void setAttachmentColor(String attachment, int color) {
        attachmentColors.put(attachment, color);
    }

    public void setAttachment(String slot, String attachment) {
        skeleton.setAttachment(slot, attachment);
    }

    /** Draws another skeleton in a slot; here it is only held. */
    public void attachSkeletonToSlot(String slot, String bone, float mass, float scale, float angBias,
            float sx, float sy, float x, float y, float mix, boolean discardSlot, SpineObject skel) {
        slotSkeletons.put(slot, skel);
    }

    public void removeSkeletonFromSlot(String slot) {
        slotSkeletons.remove(slot);
    }

    public SpineObject getSkeletonInSlot(String slot) { return slotSkeletons.get(slot); }

    /** A bone's position (the stand-in's bones stay where they were put, at any time). */
    public Vec2 getBonePosition(String bone, float time) {
        return skeleton.findBone(bone).getPosition();
    }

    public void setBonePosition(String bone, Vec2 position) {
        SpineBone b = skeleton.findBone(bone);
        b.setX(position.v[0]);
        b.setY(position.v[1]);
    }

    @Override
    protected void doDispose() {
        setTicker(null);
        super.doDispose();
    }
}
