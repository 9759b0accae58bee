/*
 * Checks under Robolectric how a walker with a CatSitBehavior uses a cat spot: it takes the spot
 * at once, drinks from its source while sitting, and leaves for its route when the sit time ends.
 * The same behavior object can then be set again, and it holds.
 */
package app.cat

import armature.SitArmature
import common.FloatRange
import geom.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import theme.Body
import theme.Man
import theme.RouteGraph
import theme.Walker

@RunWith(RobolectricTestRunner::class)
class CatSitBehaviorTest {

    @Test
    fun walkerSitsAtTheCatSpotDrinksAndLeaves() {
        // The sit range is fixed at 600000 to 600000, the unit the updates step in, so 599 updates
        // of 1000 end inside the sit and 10 more pass its end.
        val spot = CatActor(Vec2(0f), CatActor.DrinkSource(5), CatActor.SitState(FloatRange(600000f, 600000f)))
        val man = Man(Walker(RouteGraph(listOf(Vec2(50f, 0f)))), Body(mapOf("Sit" to SitArmature(), "Walk" to SitArmature())))
        man.setBehavior(CatSitBehavior(man, spot))
        assertSame(man, spot.occupant)
        repeat(599) { man.update(1000) }
        assertTrue(spot.drinkSource!!.getLevel()!! < 5)
        repeat(10) { man.update(1000) }
        assertNull(man.behavior)
        assertNull(spot.occupant)
        // After leaving, the walker stands at the one point of its route, x 50.
        assertEquals(50f, man.position.x, 0.01f)
    }

    @Test
    fun walkerSitsAgainAfterLeavingAndStays() {
        val spot = CatActor(Vec2(0f), CatActor.DrinkSource(5), CatActor.SitState(FloatRange(600000f, 600000f)))
        val man = Man(Walker(RouteGraph(listOf(Vec2(50f, 0f)))), Body(mapOf("Sit" to SitArmature(), "Walk" to SitArmature())))
        val behavior = CatSitBehavior(man, spot)
        man.setBehavior(behavior)
        repeat(610) { man.update(1000) }
        assertNull(man.behavior)
        man.setBehavior(behavior)
        repeat(10) { man.update(1000) }
        assertSame(behavior, man.behavior)
    }
}
