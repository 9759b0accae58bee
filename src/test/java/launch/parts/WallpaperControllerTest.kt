/*
 * Checks that WallpaperController follows the selected location and keeps a clock running until it
 * is released. A location is selected before the controller exists, so only the later selection
 * appears among its wallpaper's change events. The clock is checked by idling three seconds of
 * looper time, expecting at least two change ticks and at least 3000 ms of advance. After release
 * the clock is stopped, and a further selection is no longer reported.
 */
package launch.parts

import android.os.Looper
import app.host.HostApplication
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wallpaper.WallpaperController

@RunWith(RobolectricTestRunner::class)
class WallpaperControllerTest {

    @Test
    fun wallpaperFollowsTheLocationWithARunningClockUntilReleased() {
        val manager = HostApplication.instance.getLocations().getManager()
        manager.selectLocation("gn:2643743")
        val controller = WallpaperController()
        val changes = ArrayList<String?>()
        controller.wallpaper.onChange.add { changes.add(it.getId()) }
        manager.selectLocation("gn:2988507")
        // Only the selection made after construction is recorded, by its id.
        assertEquals(listOf("gn:2988507"), changes)
        val moment = controller.moment.moment
        var ticks = 0
        moment.onChange.add { ticks++ }
        val before = moment.getTime()
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertTrue(ticks >= 2 && moment.getTime() - before >= 3000)
        controller.release()
        assertFalse(controller.moment.clock.isRunning)
        manager.selectLocation("gn:1850147")
        // After release, the new selection adds no change, so the list is unchanged.
        assertEquals(listOf("gn:2988507"), changes)
    }
}
