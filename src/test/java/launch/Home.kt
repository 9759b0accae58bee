package launch

import app.host.HostApplication
import org.robolectric.Robolectric
import yo.activity.MainActivity

/**
 * Starts MainActivity as a returning user (a home location chosen), so it shows the main screen
 * rather than the first run's location onboarding.
 */
fun startWithHome(): MainActivity {
    // The home must be set before the activity is built, or setup lands on the first-run
    // onboarding.
    HostApplication.instance.getLocations().getManager().setHome("gn:2643743", false)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}
