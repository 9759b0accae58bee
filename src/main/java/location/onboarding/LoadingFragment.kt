/*
 * Shows a static loading layout while the onboarding controller waits for a location task. It has
 * no buttons or state, and the controller decides what a back press does on this screen.
 */
package location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import yo.app.R
import app.menu.BaseFragment

class LoadingFragment : BaseFragment() {
    init {
        logTag = "LoadingFragment"
    }

    override fun isContentEnabled(): Boolean {
        return false
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.loading_fragment, container, false)!!
    }
}
