/*
 * Checks that WeatherScreen, once added to a UiStage, shows the id of a newly selected location
 * and hides it again after two seconds. The text and visibility are already set when
 * selectLocation returns, while the hiding happens only once the main looper is idled forward.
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
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.ui.UiStage
import styles.Style
import weather.ScreenHost
import weather.WeatherScreen

@RunWith(RobolectricTestRunner::class)
class WeatherScreenTest {

    @Test
    fun showsTheNewLocationIdForTwoSeconds() {
        val stage = UiStage(Renderer(), Style())
        val screen = WeatherScreen(ScreenHost(stage))
        stage.addChild(screen)
        HostApplication.instance.getLocations().getManager().selectLocation("gn:2643743")
        assertEquals("gn:2643743", screen.contentView.text)
        assertTrue(screen.contentView.isVisible)
        // Two seconds of looper time must be enough for contentView to turn invisible.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertFalse(screen.contentView.isVisible)
    }
}
