package app.debug

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

/**
 * Opens web links and store pages from the main screen.
 */
class LinkOpener(private val fragment: Fragment) {

    fun openUrl(url: String) {
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Opens the store app's page of the given application id, or its web page when no store app
     * is there.
     */
    fun openStorePage(id: String, extra: Any?) {
        // startActivity throws ActivityNotFoundException when no app handles market links, and the
        // store's web address is then opened instead.
        try {
            openUrl("market://details?id=$id")
        } catch (e: ActivityNotFoundException) {
            openUrl("https://play.google.com/store/apps/details?id=$id")
        }
    }
}
