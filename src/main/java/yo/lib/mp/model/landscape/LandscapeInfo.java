package yo.lib.mp.model.landscape;

import java.util.HashMap;
import java.util.Map;

/**
 * What the app knows of a landscape: its id (a URI or a name), its manifest once loaded, the local
 * path of its saved copy and named timestamps.
 */
public class LandscapeInfo {
    private final String id;
    private LandscapeManifest manifest;
    private String localPath;
    /**
     * A missing key reads as 0, so 0 also means the time was never set.
     */
    private final Map<String, Long> timestamps = new HashMap<>();

    public LandscapeInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * False until setManifest is given a non-null manifest.
     */
    public boolean getHasManifest() {
        return manifest != null;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /** Stores the current time (UTC milliseconds) under the key. */
    public void setGmtTimestamp(String key) {
        // Overwrites any earlier time under the same key.
        timestamps.put(key, time.TimeUtil.INSTANCE.now());
    }

    /** The time stored under the key, or 0. */
    public long getTimestamp(String key) {
        Long value = timestamps.get(key);
        // A missing key gives 0L rather than unboxing a null Long.
        return value == null ? 0L : value;
    }

    public void resetTimestamp(String key) {
        timestamps.remove(key);
    }
}
