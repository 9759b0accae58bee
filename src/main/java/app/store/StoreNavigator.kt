/*
 * Builds and launches intents that open the app's store pages. When the license manager reports
 * subscription power, the store intent comes from StoreIntentBuilder; otherwise it is a plain VIEW
 * intent for the unlimited store URL. Launch failures with ActivityNotFoundException fall back to
 * a fixed Play Store details page. openUrl goes one step further and shows a toast if even that
 * page cannot open.
 */
package app.store

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AndroidRuntimeException
import android.widget.Toast
import purchase.StoreIntentBuilder
import analytics.Analytics
import tracking.ErrorReporter
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

object StoreNavigator {

    /**
     * Chooses between the subscription store screen and the unlimited store page using the current
     * license state at call time.
     */
    @JvmStatic
    fun getStoreIntent(context: Context, source: Int): Intent {
        var intent: Intent
        if (YoModel.licenseManager.isSubscriptionPowered) {
            intent = buildStoreIntent(context, source)
        } else {
            intent = unlimitedStoreIntent()
        }
        return intent
    }

    /**
     * Passes false for both flags, unlike openSubscriptionOrStore, which passes true and its
     * usePlanPeriod.
     */
    fun buildStoreIntent(context: Context, source: Int): Intent {
        val intent = StoreIntentBuilder.build(context, source, false, false)
        return intent
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-Activity Context, as openUrl
     * may do.
     */
    private fun unlimitedStoreIntent(): Intent {
        val link = StoreUtil.getUnlimitedStorePageUrl()
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(link)
        return intent
    }

    private fun viewIntent(url: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(url)
        return intent
    }

    /**
     * Only the fallback uses startActivityForResult, so requestCode matters only when the first
     * intent found no activity.
     */
    @JvmStatic
    fun openStore(activity: Activity, source: Int, requestCode: Int) {
        val intent = getStoreIntent(activity, source)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.logException(e)
            var intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free")
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Only AndroidRuntimeException is caught in the subscription branch, and it is only logged,
     * with no fallback page.
     */
    @JvmStatic
    fun openSubscriptionOrStore(context: Context, usePlanPeriod: Boolean) {
        if (YoModel.licenseManager.isSubscriptionPowered) {
            val intent = StoreIntentBuilder.build(context, 0, true, usePlanPeriod)
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                ErrorReporter.logException(e)
            }
        } else {
            openUnlimitedStore(context)
        }
    }

    @JvmStatic
    fun openFreeStore(context: Context) {
        val url = "https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free"
        openUrl(context, url)
    }

    @JvmStatic
    fun openUnlimitedStore(context: Context) {
        val url = StoreUtil.getUnlimitedStorePageUrl()
        openUrl(context, url)
    }

    /**
     * Tries the given URL, then the fixed Play Store page, then shows a toast. The analytics event
     * is logged whatever the outcome, including for openFreeStore calls.
     */
    private fun openUrl(context: Context, url: String) {
        val intent = viewIntent(url)

        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            var intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free")
            try {
                context.startActivity(intent)
            } catch (e1: ActivityNotFoundException) {
                Toast.makeText(context, "No Activity found to open the store", Toast.LENGTH_SHORT).show()
            }
        }

        Analytics.logEvent("click_open_unlimited_in_store", null)
    }
}
