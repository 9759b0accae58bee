// Plain stand-in for the engine's spine load task: reads the named skeleton files (placeholders
// holding the skeleton's size, bones, animation events and the animations it lacks) and builds a SpineObject that advances with the renderer's ticker.
package rs.lib.mp.spine;

import org.json.JSONException;
import org.json.JSONObject;
import rs.core.RsError;
import rs.core.task.Task;
import rs.lib.mp.pixi.Renderer;

public class SpineLoadTask extends Task {
    private final Renderer renderer;
    private final SpineManager spineManager;
    private final String path;
    private final String folder;
    private final String[] files;
    private String atlasName;
    private SpineObject obj;

    public SpineLoadTask(Renderer renderer, SpineManager spineManager, String path, String folder, String[] files) {
        this.renderer = renderer;
        this.spineManager = spineManager;
        this.path = path;
        this.folder = folder;
        this.files = files;
    }

    /** The atlas read with the skeletons (folder/atlasName.atlas); none when not set. */
    public void setAtlasName(String atlasName) {
        this.atlasName = atlasName;
    }

    public SpineObject getObj() {
        return obj;
    }

    @Override
    protected void doStart() {
        SpineObject o = new SpineObject(files);
        float width = 0f;
        float height = 0f;
        for (String file : files) {
            String text = spineManager.read(path, folder, file);
            if (text == null) {
                errorFinish(new RsError("loadError", "skeleton not found: " + path + " " + folder + "/" + file));
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONObject skeleton = json.getJSONObject("skeleton");
                JSONObject bones = json.optJSONObject("bones");
                if (bones != null) {
                    for (java.util.Iterator<String> it = bones.keys(); it.hasNext(); ) {
                        String name = it.next();
                        JSONObject b = bones.getJSONObject(name);
                        o.getSkeleton().findBone(name).setSetup((float) b.optDouble("x"), (float) b.optDouble("y"));
                    }
                }
                // Events of the skeleton's animations: {"animation": [[frame, "event"], ...]}
                JSONObject events = json.optJSONObject("events");
                if (events != null) {
                    for (java.util.Iterator<String> it = events.keys(); it.hasNext(); ) {
                        String animation = it.next();
                        org.json.JSONArray keys = events.getJSONArray(animation);
                        for (int i = 0; i < keys.length(); i++) {
                            o.getStateData().addEvent(animation, keys.getJSONArray(i).getInt(0), keys.getJSONArray(i).getString(1));
                        }
                    }
                }
                // Animations the skeleton lacks, where the engine asks for one and falls back: ["walk/45", ...]
                org.json.JSONArray lacks = json.optJSONArray("lacks");
                if (lacks != null) {
                    for (int i = 0; i < lacks.length(); i++) o.getStateData().addLacking(lacks.getString(i));
                }
                width = Math.max(width, (float) skeleton.getDouble("width"));
                height = Math.max(height, (float) skeleton.getDouble("height"));
            } catch (JSONException e) {
                errorFinish(new RsError("loadError", "bad skeleton " + file + ": " + e.getMessage()));
                return;
            }
        }
        String atlas = null;
        if (atlasName != null) {
            atlas = spineManager.read(path, folder, atlasName + ".atlas");
            if (atlas == null) {
                errorFinish(new RsError("loadError", "atlas not found: " + folder + "/" + atlasName + ".atlas"));
                return;
            }
        }
        o.setWidth(width);
        o.setHeight(height);
        o.setLoaded(atlas != null ? atlas : files[0]);
        o.setTicker(renderer.getTicker());
        obj = o;
        done();
    }
}
