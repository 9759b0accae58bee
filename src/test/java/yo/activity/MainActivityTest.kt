/*
 * Checks that starting the app at home leaves MainFragment as the current fragment, and that the
 * fragment is resumed.
 */
package yo.activity

import app.debug.MainFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun appStartsWithTheMainScreen() {
        val activity = launch.startWithHome()
        assertTrue(activity.currentFragment is MainFragment)
        assertTrue(activity.currentFragment!!.isResumed)
    }
}
