package location;

/**
 * A named place as the location server gives it: its id, the id it resolves to and its name.
 */
public class LocationInfo {
    /**
     * All fields are final. equals is not overridden, so two infos are equal only if they are the
     * same object.
     */
    private final String id;
    private final String resolvedId;
    private final String name;

    public LocationInfo(String id, String resolvedId, String name) {
        this.id = id;
        this.resolvedId = resolvedId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getResolvedId() {
        return resolvedId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "LocationInfo(" + id + ", " + name + ")";
    }
}
