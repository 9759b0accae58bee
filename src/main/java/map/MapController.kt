package map

/**
 * The village's map: its waypoint graph, read from the data file shipped with the app
 * (map/village_waypoints.json).
 */
class MapController(val graph: WaypointGraph = load()) {
    fun node(id: Int): WaypointGraph.Node = graph.getNode(id)

    fun pointOf(id: Int): WaypointGraph.Node = graph.getNode(id)

    companion object {
        const val DATA = "map/village_waypoints.json"

        fun load(): WaypointGraph {
            // Read from the class path. A missing file or class loader fails here, at
            // construction, with this message.
            val url = checkNotNull(MapController::class.java.classLoader?.getResource(DATA)) { "missing $DATA" }
            return WaypointGraph.fromJson(url.readText())
        }
    }
}
