package theme

/**
 * The theme's walkers: the men on its route graph.
 */
class Walker(private val routeGraph: RouteGraph) {
    private val men = ArrayList<Man>()

    fun getRouteGraph(): RouteGraph = routeGraph

    fun hasMan(man: Man): Boolean = men.contains(man)

    fun addMan(man: Man) {
        // No duplicate check; adding a man twice lists him twice.
        men.add(man)
    }
}
