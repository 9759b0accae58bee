package actors;

import geom.Transform;
import geom.Vec2;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import landscape.Camera;
import landscape.LandscapeView;
import rs.core.event.Signal;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.Polyline;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.spine.SpineLoadTask;
import rs.lib.mp.spine.SpineObject;
import script.Script;

/**
 * A spine actor of a landscape: loads its skeleton through the load task, holds its world
 * position, direction, visibility and scale, runs one script at a time on the landscape's ticker
 * and reports taps. Java, so that Kotlin callers may use both the property and the call form.
 */
public class ActorHandle extends Actor {
    /** Load and ready callbacks. */
    public final class Callbacks {
        public void onLoad(Function1<? super ActorHandle, Unit> callback) {
            loadCallbacks.add(callback);
        }

        public void onReady(Function1<? super ActorHandle, Unit> callback) {
            whenReady(callback);
        }
    }

    private final LandscapeView landscapeView;
    private final SpineObject spineObject;
    private final Callbacks callbacks = new Callbacks();
    private final List<Function1<? super ActorHandle, Unit>> loadCallbacks = new ArrayList<>();
    private final List<Function1<? super ActorHandle, Unit>> readyCallbacks = new ArrayList<>();
    /** Tells its listeners of each tap on the actor (an InteractionEvent). */
    public final Signal onTap = new Signal();
    private String assetName;
    private String folder;
    private String atlasName;
    private String animation;
    private int layer;
    /**
     * Starts at 2, facing right.
     */
    private int direction = 2;
    private float vx;
    /**
     * NaN until setPseudoZ is called.
     */
    private float pseudoZ = Float.NaN;
    private boolean zOrderUpdateEnabled;
    private boolean flipped;
    private int mode;
    /**
     * loading stops a second load task; ready is set only by initialize.
     */
    private boolean loading;
    private boolean ready;
    /** Taken by a script that must not be interrupted (the cat's run between the flags). */
    private boolean busy;
    private Polyline trace;
    private Script script;

    public ActorHandle(LandscapeView landscapeView) {
        // Starts with no skeleton files; setSkeletonFiles fills them in before load.
        this(landscapeView, new SpineObject(new String[0]));
    }

    public ActorHandle(LandscapeView landscapeView, SpineObject spineObject) {
        super(spineObject);
        this.landscapeView = landscapeView;
        this.spineObject = spineObject;
        // Interactive from the start; hitTest refuses taps once this is turned off.
        setInteractive(true);
    }

    public LandscapeView getLandscapeView() { return landscapeView; }
    public SpineObject getSpineObject() { return spineObject; }
    public Callbacks callbacks() { return callbacks; }

    public void setAssetName(String assetName) { this.assetName = assetName; }
    public void setFolder(String folder) { this.folder = folder; }
    /**
     * Writes the same field as setFolder, so whichever is called last wins.
     */
    public void setAssetDir(String dir) { this.folder = dir; }
    public void setAtlasName(String atlasName) { this.atlasName = atlasName; }
    public String[] getSkeletonFiles() { return spineObject.getSkeletonFiles(); }
    public void setSkeletonFiles(String[] files) { spineObject.setSkeletonFiles(files); }
    /** The animation played on track 0 once ready. */
    public String getAnimation() { return animation; }
    public void setAnimation(String animation) { this.animation = animation; }
    /**
     * Writes the same field as setAnimation.
     */
    public void setDefaultAnimation(String animation) { this.animation = animation; }
    public int getLayer() { return layer; }
    public void setLayer(int layer) { this.layer = layer; }
    public boolean isZOrderUpdateEnabled() { return zOrderUpdateEnabled; }
    public void setZOrderUpdateEnabled(boolean enabled) { this.zOrderUpdateEnabled = enabled; }
    public boolean isFlipped() { return flipped; }
    /** The actor's display mode, held for the renderer. */
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public void setFlipped(boolean flipped) { this.flipped = flipped; }

    /** 1 faces left (negative x), 2 faces right. */
    public int getDirection() { return direction; }
    public void setDirection(int direction) { this.direction = direction; }
    public float getVx() { return vx; }
    public void setVx(float vx) { this.vx = vx; }
    public float getPseudoZ() { return pseudoZ; }
    public void setPseudoZ(float pseudoZ) { this.pseudoZ = pseudoZ; }
    public Polyline getTrace() { return trace; }
    public void setTrace(Polyline trace) { this.trace = trace; }

    public boolean isReady() { return ready; }
    public boolean isBusy() { return busy; }
    public void setBusy(boolean busy) { this.busy = busy; }

    public Vec2 getBonePosition(String bone) { return spineObject.getSkeleton().findBone(bone).getPosition(); }

    /**
     * XZ is the ground plane: v[0] is world x and v[1] is world z.
     */
    public Vec2 getWorldPositionXZ() { return new Vec2(getWorldX(), getWorldZ()); }

    public void setWorldPositionXZ(Vec2 p) {
        setWorldX(p.v[0]);
        setWorldZ(p.v[1]);
    }

    public Transform getWorldPosition() { return new Transform(getWorldX(), getWorldY(), getWorldZ()); }

    public void setWorldPosition(Transform p) {
        setWorldX(p.v[0]);
        setWorldY(p.v[1]);
        setWorldZ(p.v[2]);
    }

    private Camera camera() { return landscapeView.getCamera(); }

    public float getScreenX() { return camera().projectX(getWorldX(), getWorldZ()); }

    /**
     * Keeps the depth and solves the world x that projects to the given screen x.
     */
    public void setScreenX(float x) { setWorldX(camera().screenToWorldX(x, getWorldZ())); }

    public float getScreenY() { return camera().projectY(getWorldY(), getWorldZ()); }

    /** The on-screen scale: the actor's own scale at its depth. */
    public float getScreenScale() { return getScale() * camera().getScale(getWorldZ()); }

    public float getScreenWidth() { return spineObject.getWidth() * getScreenScale(); }

    /** Distance from the viewer, in meters. */
    public float getDistanceMeters() { return getWorldZ() / Camera.UNITS_PER_METER; }

    /** The skeleton's bounds around the actor's origin (feet at 0), before scaling; null until loaded. */
    public Rectangle getHitRect() {
        if (!spineObject.isLoaded()) return null;
        // With width 100, height 200 and scale 0.5, x runs from -25 to 25 and y from -100 to 0.
        float w = spineObject.getWidth() * getScale();
        float h = spineObject.getHeight() * getScale();
        return new Rectangle(-w / 2f, -h, w, h);
    }

    /** Whether a stage point falls on the actor as seen through the camera. */
    public boolean hitTest(float x, float y) {
        // A tap on an actor that is not ready, hidden or not interactive is never taken.
        if (!ready || !isVisible() || !isInteractive()) return false;
        float s = getScreenScale();
        float w = spineObject.getWidth() * s;
        float h = spineObject.getHeight() * s;
        float sx = getScreenX();
        float sy = getScreenY();
        // The box is centred on the screen x and rises from the feet at sy; width 40 at sx 100
        // covers 80 to 120.
        return x >= sx - w / 2f && x <= sx + w / 2f && y >= sy - h && y <= sy;
    }

    /** Runs now when ready, else once the actor becomes ready. */
    public void whenReady(Function1<? super ActorHandle, Unit> callback) {
        // Already ready: the callback runs at once and is not stored.
        if (ready) {
            callback.invoke(this);
        } else {
            readyCallbacks.add(callback);
        }
    }

    /** Loads the skeleton files; the callback runs once the actor is ready. */
    public void load(Function1<? super ActorHandle, Unit> callback) {
        // Queued before load() starts the task, so it waits on ready however soon the task
        // finishes.
        whenReady(callback);
        load();
    }

    public void load() {
        // A call while loading or after loading does nothing; queued callbacks still wait on
        // ready.
        if (loading || spineObject.isLoaded()) return;
        loading = true;
        // The asset name serves as the folder when none is set, and the folder as the atlas name.
        String dir = folder != null ? folder : assetName;
        SpineLoadTask task = new SpineLoadTask(landscapeView.getRenderer(), landscapeView.getSpineManager(),
                landscapeView.getAssetsPath(), dir, spineObject.getSkeletonFiles());
        task.setAtlasName(atlasName != null ? atlasName : dir);
        task.setOnFinishCallbackFun(e -> {
            // Cleared on every outcome, so after a failure load() can start a new task.
            loading = false;
            SpineObject obj = task.getObj();
            // A result arriving after dispose is dropped and the skeleton stays unloaded.
            if (task.isSuccess() && obj != null && !isDisposed()) {
                spineObject.getSkeleton().setupBonesFrom(obj.getSkeleton());
                spineObject.setWidth(obj.getWidth());
                spineObject.setHeight(obj.getHeight());
                spineObject.getStateData().addEvents(obj.getStateData());
                spineObject.setLoaded(obj.getTexture());
                // Runs over a copy of the list, so a callback that changes it does not disturb the
                // loop.
                for (Function1<? super ActorHandle, Unit> c : new ArrayList<>(loadCallbacks)) c.invoke(this);
                loadCallbacks.clear();
                // Load callbacks run before initialize, so they still see the actor not ready.
                initialize();
            } else if (task.getError() != null) {
                // Otherwise only an error is logged; the actor does not become ready and its ready
                // callbacks stay queued.
                rs.core.LogKt.severe("actor " + getName() + ": " + task.getError().getMessage());
            }
            return Unit.INSTANCE;
        });
        task.start();
    }

    /** Puts a loaded skeleton to work: ticked, its animation on track 0; then the actor is ready. */
    public void initialize() {
        // Repeat calls, and calls after dispose, do nothing.
        if (ready || isDisposed()) return;
        spineObject.setTicker(landscapeView.getContext().getTicker());
        // An animation already on track 0 is kept; the default loops only when the track is empty.
        if (animation != null && spineObject.getState().getCurrent(0) == null) {
            spineObject.getState().setAnimation(0, animation, true);
        }
        // Set before the callbacks run, so a whenReady call inside one of them runs at once.
        ready = true;
        for (Function1<? super ActorHandle, Unit> c : new ArrayList<>(readyCallbacks)) c.invoke(this);
        readyCallbacks.clear();
    }

    /** The script now running on the actor, or null. */
    public Script getScript() { return script; }

    /** Runs a script on the actor, in place of the one running; it starts once the actor is ready. */
    public void runScript(Script s) {
        // Running the same script again does not cancel it.
        if (script != null && script != s) script.cancel();
        script = s;
        // A ticker the script already has is kept.
        if (s.getTicker() == null) s.setTicker(landscapeView.getContext().getTicker());
        s.addListener(finished -> {
            // Clears the field only while this script is still current, so a replaced script that
            // finishes later leaves its successor alone.
            if (script == finished) script = null;
        });
        whenReady(h -> {
            // A script replaced before the actor became ready never starts.
            if (script == s) s.start();
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void doDispose() {
        // The script is cancelled and pending ready callbacks are dropped, so no script starts
        // after dispose.
        if (script != null) script.cancel();
        script = null;
        readyCallbacks.clear();
        super.doDispose();
    }
}
