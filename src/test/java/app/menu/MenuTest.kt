/*
 * Checks the main screen's overflow menu: the titles it lists, the Surprises submenu, the menu
 * model's weather report item, and how the unlock entry and the store navigator reach the store.
 * The top-level helpers open the menu by clicking the fragment view's first child and read the
 * popup ShadowPopupMenu recorded last, so a menu must be opened before it is tapped.
 */
package app.menu

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.Menu
import android.view.ViewGroup
import android.widget.Button
import app.debug.MainFragment
import app.store.StoreNavigator
import location.model.LocationInfos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import yo.app.R
import yo.lib.mp.model.YoModel

/** Starts the app with a home location and returns its main screen. */
internal fun startApp(): MainFragment = launch.startWithHome().currentFragment as MainFragment

/** Taps the main screen's overflow button and returns the menu shown. */
internal fun openMenu(fragment: MainFragment): Menu {
    (fragment.requireView() as ViewGroup).getChildAt(0).performClick()
    // getLatestPopupMenu gives the last popup shown, here the one the click opened.
    return ShadowPopupMenu.getLatestPopupMenu().menu
}

/**
 * Titles of all items in index order, as strings.
 */
internal fun Menu.titles() = (0 until size()).map { getItem(it).title.toString() }

internal fun Menu.tap(title: String) {
    // Picks the first item whose title ends with the given text, so a title with a prefix still
    // matches, and runs its action by id.
    performIdentifierAction((0 until size()).map { getItem(it) }.first { it.title.toString().endsWith(title) }.itemId, 0)
}

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    @Test
    fun menuListsItsItemsAndTheSurprises() {
        // A remote config value under this key shows up as a menu title, checked as News below.
        YoModel.remoteConfig.put("overflow_notification_text", "News")
        val menu = openMenu(startApp())
        val titles = menu.titles()
        // Any one of four unlock titles is accepted.
        assertTrue(titles.any { it in listOf("No limits!", "Remove limitations", "Remove ads", "Get Full Version") })
        assertTrue(titles.containsAll(listOf("Update Weather", "Surprises", "Alarm Clock", "\uD83D\uDE80 Test",
            "\uD83C\uDF5E Debug", "Settings", "Weather", "Landscape", "Radar", "Share", "Problem?", "News")))
        assertTrue((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Settings" }.icon != null)
        menu.tap("Surprises")
        // Tapping Surprises opens a second popup, now the latest, with exactly these two items in
        // this order.
        assertEquals(listOf("\u26BD Football", "\uD83C\uDF84 Snow Globus - Ad"), ShadowPopupMenu.getLatestPopupMenu().menu.titles())
    }

    @Test
    fun menuModeTwoListsTheWeatherReport() {
        startApp()
        // The model gets a location and mode 2 directly, without the popup; startApp only sets the
        // app up.
        val model = MenuViewModel().apply { setLocationInfo(LocationInfos.get("gn:2643743")) }
        model.setMenuMode(2)
        assertTrue(model.items.any { it.itemId == "report_weather" })
    }

    @Test
    fun unlockDialogLeadsToTheStore() {
        val fragment = startApp()
        val menu = openMenu(fragment)
        // The item at index 3 is taken as the unlock entry. Its dialog's unlock button starts the
        // store activity, whose data is checked below.
        menu.tap(menu.titles()[3])
        ShadowAlertDialog.getLatestAlertDialog().requireViewById<Button>(R.id.unlockButton).performClick()
        val intent = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals("market://details?id=com.example.app.unlimited", intent.dataString)
    }

    @Test
    fun storeFallsBackToTheWebPageThenToAToast() {
        val activity = startApp().requireActivity()
        // With checkActivities(true), starting an activity that nothing resolves throws, so only
        // intents with a registered handler can succeed.
        shadowOf(activity.application).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse(
            "https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        // Registers a browser for the web store page only, so openUnlimitedStore ends up on that
        // page.
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, browser)
        StoreNavigator.openUnlimitedStore(activity)
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)
        // With the browser removed nothing resolves, and the navigator shows a toast instead.
        shadowOf(activity.packageManager).removeResolveInfosForIntent(web, "browser")
        StoreNavigator.openUnlimitedStore(activity)
        assertEquals("No Activity found to open the store", ShadowToast.getTextOfLatestToast())
    }
}
