package purchase

import android.content.Context
import android.content.Intent
import android.net.Uri
import yo.lib.mp.model.StoreUtil

/**
 * Builds the intent of the store's purchase flow: the full version's store page, told where the
 * offer came from and whether a subscription is wanted.
 */
object StoreIntentBuilder {
    fun build(context: Context, source: Int, subscription: Boolean, usePlanPeriod: Boolean): Intent {
        // A plain view of the page URL. Any app that views the link may take it, and the extras
        // matter only where they are read.
        return Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getUnlimitedStorePageUrl()))
            .putExtra("source", source)
            .putExtra("subscription", subscription)
            .putExtra("usePlanPeriod", usePlanPeriod)
    }
}
