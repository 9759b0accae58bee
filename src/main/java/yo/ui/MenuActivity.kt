/*
 * Hosts one fragment at a time in a frame view built in code. onCreate installs the frame,
 * showFragment swaps the fragment inside it, and currentFragment reads it back by the frame's
 * generated id.
 */
package yo.ui

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * An activity that shows one fragment at a time in its content frame.
 */
open class MenuActivity : FragmentActivity() {

    val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(CONTENT_ID)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = CONTENT_ID })
    }

    fun showFragment(fragment: Fragment) {
        // commitNow applies the replace before returning, so currentFragment already yields the
        // new fragment right after this call.
        supportFragmentManager.beginTransaction().replace(CONTENT_ID, fragment).commitNow()
    }

    companion object {
        private val CONTENT_ID = View.generateViewId()
    }
}
