/*
 * Drives the village landscape under Robolectric and checks three things: the house front, a
 * street creature and a carriage that is tapped. Each test idles the main looper to advance time,
 * because the scene's timers post on that looper. It then reads display state, or the log lines
 * under the "rs" and "sound" tags.
 */
package village

import app.debug.MainFragment
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import palette.CarriageColors
import rs.lib.mp.pixi.RsMotionEvent
import sprite.StaticSprite

@RunWith(RobolectricTestRunner::class)
class StreetTest {
    /**
     * Each test instance starts the app at home and takes the landscape from the main controller;
     * checkNotNull fails the test at once if no landscape is loaded.
     */
    private val village = checkNotNull((launch.startWithHome().currentFragment as MainFragment).getMainController().getLandscape())

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun houseFrontHasWindowsGarlandsClockAndDoorsThatOpenAndClose() {
        val house = village.house
        // The expected window names are w1 to w16 without w2, fifteen in all; comparing sets
        // ignores their order.
        assertEquals(((1..16).map { "w$it" } - "w2").toSet(), house.house.windows().map { it.name }.toSet())
        assertEquals(552 * house.scale, house.door1.position.v[0], 0.01f)
        val garland = house.getChildByName("garland") as StaticSprite
        // Samples the garland frame 25 times, 5 seconds of looper time apart, so the check below
        // can see whether it changed.
        val frames = (1..25).map { ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); garland.frame }
        for (door in listOf("door1", "door2")) {
            assertTrue(logs("rs").contains("door $door: door_open-02"))
            assertTrue(logs("rs").contains("door $door: door_close-01"))
        }
        assertTrue(frames.toSet().size > 1 && house.getChildByName("clock") != null)
        assertTrue(house.house.windows().any { it.isLit })
    }

    @Test
    fun streetCreatureBouncesWithASoundAndLeavesPastTheEdge() {
        val bird = village.streetLife.addCreature()
        val street = village.streetLife.street
        var top = bird.worldY
        // Steps 25 ms at a time until the creature disposes itself, keeping its highest worldY;
        // nothing else bounds this loop.
        while (!bird.isDisposed) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS)
            top = maxOf(top, bird.worldY)
        }
        assertEquals(40f, top, 5f)
        assertTrue(bird.worldX < street.left || bird.worldX > street.right)
        assertTrue(logs("sound").any { it.startsWith("play core/bird_chirp") })
        assertTrue(bird.parent == null)
    }

    @Test
    fun carriageAppearsTintedWithWheelsAndCriesWhenTapped() {
        val carriage = village.streetLife.addCarriage()
        assertTrue(carriage.tint in CarriageColors.all)
        assertTrue(checkNotNull(carriage.frontWheel).rotation != 0f && checkNotNull(carriage.backWheel).rotation != 0f)
        village.view.stage.onMotion.dispatch(RsMotionEvent(RsMotionEvent.DOWN, carriage.x, carriage.y - 2))
        assertTrue(logs("sound").any { it.matches(Regex("play core/baby-(0[1-9]|10) volume=0.7.*")) })
    }
}
