package tasks;

/**
 * Plain mutable record; only the label goes through accessors, the other fields are written
 * directly.
 */
public abstract class ItemRecord {
    public long createdAt;
    public boolean deleted;
    public String name;
    private String label;
    public boolean selected;
    public long updatedAt;

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }
}
