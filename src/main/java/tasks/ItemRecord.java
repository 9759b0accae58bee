package tasks;

import time.TimeUtil;

/**
 * Plain mutable record; only the location id goes through accessors, the other fields are written
 * directly.
 */
public abstract class ItemRecord {
    public long createdAt;
    public boolean deleted;
    public String name;
    private String locationId;
    public boolean isDefaultInput;
    public long updatedAt;
    /** Local date (ms of its midnight) and time of day (ms), time.TimeUtil.NaN when not given. */
    public long date = TimeUtil.NaN;
    public long time = TimeUtil.NaN;
    public boolean live;
    /** The landscape file or content URI to open, or null. */
    public String uri;

    public final String getLocationId() {
        return this.locationId;
    }

    public final void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void parseUri(String uri) {
        this.uri = uri;
    }
}
