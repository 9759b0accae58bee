/*
 * Checks MapController's waypoint graph. A node's position matches its point, and a point offset
 * by (10, 5) from node 34 resolves back to that node. A route from 24 to 2 starts and ends at
 * those nodes, with every step along a link. A point 50 to the right of node 24 finds the segment
 * joining nodes 24 and 5.
 */
package map

import geom.Vec2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapControllerTest {

    @Test
    fun waypointGraphAnswersNodeNearestAndRouteQueries() {
        val map = MapController()
        val bench = map.node(34).position()
        assertEquals(bench, map.pointOf(34).position)
        assertEquals(34, map.graph.findNearest(bench.add(Vec2(10f, 5f))))
        val route = map.graph.path(24, 2)
        assertEquals(24, route.first())
        assertEquals(2, route.last())
        // Each consecutive pair in the route must appear in the first node's links.
        for (i in 1 until route.size) {
            assertEquals(true, map.graph.getNode(route[i - 1]).links.contains(route[i]))
        }
        val segment = checkNotNull(map.graph.nearestSegment(map.node(24).position().add(Vec2(50f, 0f))))
        assertEquals(setOf(24, 5), setOf(segment.start(), segment.end()))
    }
}
