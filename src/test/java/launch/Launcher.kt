package launch

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity

/**
 * Starts the app as Android would (the host's part only): MainActivity created, started and
 * resumed with the launch intent given by -Daction, -Ddata and -Dextras (key=value,...), then the
 * main looper run for -Dseconds; -Dhome=<location id> starts as a user whose home is chosen. Run it with: mvn test -Dtest=Launcher [-Dseconds=30] ...
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun launch() {
        // ACTION_MAIN is used when no -Daction is given.
        val intent = Intent(System.getProperty("action") ?: Intent.ACTION_MAIN)
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("data")?.let { intent.data = Uri.parse(it) }
        System.getProperty("category")?.let { intent.addCategory(it) }
        // Entries without "=" are skipped. Everything after the first "=" is the value, so "a=b=c"
        // puts "b=c" under "a". All values are strings.
        System.getProperty("extras")?.split(",")?.filter { "=" in it }?.forEach {
            intent.putExtra(it.substringBefore("="), it.substringAfter("="))
        }
        // The home is set before the activity is built so that setup already sees it.
        System.getProperty("home")?.let {
            app.host.HostApplication.instance.getLocations().getManager().setHome(it, false)
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Defaults to 10 s; a value that is not a number throws.
        val seconds = (System.getProperty("seconds") ?: "10").toLong()
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)
        // Tears down in lifecycle order so shutdown code runs as on a device.
        controller.pause().stop().destroy()
    }
}
