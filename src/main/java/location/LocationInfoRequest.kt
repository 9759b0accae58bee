package location

/**
 * A request for the info of one location; source tells who asks.
 */
class LocationInfoRequest(val id: String) {
    /**
     * Empty unless the caller names itself. The lookup does not depend on it.
     */
    var source = ""
}
