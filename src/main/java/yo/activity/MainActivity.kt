package yo.activity

import android.os.Bundle
import app.debug.MainFragment
import yo.ui.MenuActivity

/**
 * The launcher activity: shows the main screen.
 */
class MainActivity : MenuActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            showFragment(MainFragment())
        }
    }
}
