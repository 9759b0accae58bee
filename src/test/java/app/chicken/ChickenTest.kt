package app.chicken

import actors.ActorHandle
import android.os.Looper
import character.VillageLandscape
import java.time.Duration
import landscape.LandscapeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Renderer

@RunWith(RobolectricTestRunner::class)
class ChickenTest {
    private val village = VillageLandscape(LandscapeView(Renderer(), VillageLandscape.ASSETS_PATH))

    /** A chicken set going the way the village's life does it. */
    private fun chicken(name: String = "chicken"): Chicken {
        val handle = ActorHandle(village.view)
        handle.name = name
        handle.setFolder("chicken")
        handle.setSkeletonFiles(arrayOf("chicken.skel"))
        handle.setAnimation("walk")
        village.view.container.addChild(handle)
        val chicken = Chicken(handle)
        handle.runScript(chicken)
        handle.load()
        run(100)
        return chicken
    }

    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun distanceTo(chicken: Chicken, node: Int) =
        chicken.worldPosition.subtract(village.mapController.node(node).position()).length()

    @Test
    fun walksTheRouteToItsPointThenPecks() {
        val chicken = chicken()
        chicken.scatter2(25)
        chicken.graze2(23)
        val names = HashSet<String>()
        for (i in 0 until 600) {
            run(100)
            names.add(chicken.trackEntries[0])
        }
        assertEquals(23, chicken.behaviorState)
        assertTrue(distanceTo(chicken, 23) < 110f)
        assertTrue(names.contains("peck/default"))
    }
}
