/*
 * Builds its view in code as a frame holding one overflow button, then creates the Android view
 * controller once the view exists and opens the village landscape through it. Back presses become
 * dispatches on backSignal. A permission request keeps one pending callback until its result comes
 * back. The popup menu is rebuilt on each tap, and each entry's Android id is its index in the
 * shown list, so a click maps back to that list. Leaving the view dismisses the popup and disposes
 * the controller; the menu model is disposed with the fragment.
 */
package app.debug

import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupMenu
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import app.menu.MenuItem
import app.menu.MenuViewModel
import app.store.UnlockDialog
import appcore.MainController
import character.VillageDirector
import character.VillageLandscape
import location.LocationIds
import location.model.LocationInfos
import permissions.PermissionCallback
import rs.core.event.Signal
import settings.Strings
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The main screen: hosts the main controller and routes the activity's back presses, permission
 * results and exit to and from it; its overflow button shows the menu of MenuViewModel.
 */
class MainFragment : Fragment(), HostProvider {
    private val backSignal = Signal()
    /**
     * Set in onViewCreated and cleared in onDestroyView; getMainController works only between the
     * two.
     */
    private var controller: AndroidViewController? = null
    /**
     * Holds only one pending request: asking again before a result comes replaces the earlier
     * callback.
     */
    private var permissionCallback: PermissionCallback? = null
    private val linkOpener = LinkOpener(this)
    private val menuViewModel = MenuViewModel()
    private var menuButton: View? = null
    private var popup: PopupMenu? = null
    /**
     * Built on the first "debug" click, not with the fragment.
     */
    private val debugDialog by lazy { DebugDialog(this) }
    val testController = TestController(this)
    val actionController = ActionController(this)

    override val fragment: MainFragment
        get() = this

    override fun getScreen(): MainFragment = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered as enabled and tied to this fragment's lifecycle, so while the fragment
        // lives, back presses go to backSignal's listeners instead of the activity's default
        // handling.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backSignal.dispatch()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(requireContext())
        val button = ImageButton(requireContext())
        button.setImageResource(android.R.drawable.ic_menu_more)
        button.setOnClickListener { showMenu() }
        root.addView(button, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        menuButton = button
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Made here because it needs the created view; the landscape opens with an empty argument
        // map.
        controller = AndroidViewController(this, view)
        getMainController().openLandscape(VillageLandscape.ID, HashMap())
    }

    override fun onDestroyView() {
        // The popup is dismissed first, then the controller is disposed and dropped, so
        // getMainController fails from here on.
        closePanels()
        controller?.dispose()
        controller = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        menuViewModel.dispose()
        super.onDestroy()
    }

    /**
     * Throws IllegalStateException before onViewCreated or after onDestroyView.
     */
    fun getMainController(): MainController = checkNotNull(controller)

    fun getBackSignal(): Signal = backSignal

    fun getLinkOpener(): LinkOpener = linkOpener

    fun applySystemUi(flags: Int) {
        requireActivity().window.decorView.systemUiVisibility = flags
    }

    fun askPermissions(permissions: Array<String>, callback: PermissionCallback) {
        permissionCallback = callback
        // The request code is not checked when results arrive; any result goes to the pending
        // callback.
        requestPermissions(permissions, PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results with no pending callback are dropped. The callback is cleared before it runs, so
        // it runs once and may start a new request itself.
        val callback = permissionCallback ?: return
        permissionCallback = null
        callback.onResult(grantResults)
    }

    fun exitApp() {
        requireActivity().finish()
    }

    fun closePanels() {
        popup?.dismiss()
        popup = null
    }

    /**
     * Shows the overflow menu, rebuilt for the selected location; nothing is shown before a
     * location is chosen.
     */
    fun showMenu() {
        val manager = YoModel.locationManager
        // Returns without showing anything when nothing is selected, when resolving gives null, or
        // when the id resolves to LocationIds.HOME.
        val locationId = manager.getSelectedId()?.let { manager.resolveId(it) }?.takeIf { it != LocationIds.HOME } ?: return
        menuViewModel.setLocationInfo(LocationInfos.get(locationId))
        menuViewModel.rebuildItems()
        // The top items come first, so they take indices from 0 and the plain items follow.
        showPopup(menuViewModel.topItems + menuViewModel.items)
    }

    private fun showPopup(items: List<MenuItem>) {
        closePanels()
        // Anchored to the button made in onCreateView; checkNotNull fails before that.
        val popup = PopupMenu(requireContext(), checkNotNull(menuButton))
        addItems(popup.menu, items)
        popup.setOnMenuItemClickListener {
            // The Android item id is the index in items given by addItems, so the lookup is by
            // position in the same list.
            onMenuItemClick(items[it.itemId])
            true
        }
        popup.show()
        this.popup = popup
    }

    /**
     * A separator starts a new group, shown with a divider.
     */
    private fun addItems(menu: Menu, items: List<MenuItem>) {
        var group = 0
        items.forEachIndexed { i, item ->
            if (item.style == 1) {
                // Separators use up an index but add no entry. For example, [A, separator, B] puts
                // A in group 0 with id 0 and B in group 1 with id 2.
                group++
            } else {
                // Null parts are skipped, and the emoji goes before the title, separated by a
                // space.
                val title = listOfNotNull(item.emoji, item.title).joinToString(" ")
                val menuItem = menu.add(group, i, i, title)
                // The icon is found by drawable name; getIdentifier gives 0 for an unknown name,
                // and then no icon is set.
                val icon = item.iconName?.let { resources.getIdentifier(it, "drawable", requireContext().packageName) } ?: 0
                if (icon != 0) menuItem.setIcon(icon)
            }
        }
        menu.setGroupDividerEnabled(true)
    }

    private fun onMenuItemClick(item: MenuItem) {
        // Matches MenuItem's string id; an unknown id does nothing. "surprises" replaces the shown
        // popup, because showPopup closes it first.
        when (item.itemId) {
            "debug" -> debugDialog.show()
            "buy_unlimited" -> showUnlockDialog(item)
            "surprises" -> showPopup(menuViewModel.surpriseMenu.items)
            "test" -> showTests()
            "store_shots" -> showDirectorChoice(item, arrayOf("village_summer", "village_new_year"), VillageDirector::playShot)
            "video_capture" -> showDirectorChoice(item, arrayOf("summer", "winter", "autumn"), VillageDirector::playTrack)
        }
    }

    private fun showUnlockDialog(item: MenuItem) {
        val dialog = UnlockDialog(requireActivity(), UNLOCK_REQUEST)
        // Uses an empty title when the item has none.
        dialog.createDialog(item.title ?: "", Strings.localize("Get Full Version"), Strings.localize("Unlock"),
            requireContext().getDrawable(R.drawable.unlock_image)).show()
    }

    private fun showTests() {
        val names = arrayOf("Finish tests", "Location test", "Guide", "Store", "Share landscape", "Scroll landscape")
        // The index "which" follows the order of names, so the names and the branches below must
        // stay in step.
        AlertDialog.Builder(requireContext()).setTitle("Test").setItems(names) { _, which ->
            when (which) {
                0 -> testController.finishTests()
                1 -> testController.runLocationTest()
                2 -> testController.openGuide()
                3 -> testController.openStore()
                4 -> testController.shareLandscape()
                5 -> testController.openScrollLandscape()
            }
        }.show()
    }

    /** The village director poses the chosen shot or plays the chosen track (special builds' store shots and video capture). */
    private fun showDirectorChoice(item: MenuItem, names: Array<String>, play: (VillageDirector, String) -> Unit) {
        // No dialog when there is no landscape, life part or director.
        val director = getMainController().getLandscape()?.lifePart?.director ?: return
        // For example, picking index 1 of the store shots calls VillageDirector.playShot(director,
        // "village_new_year").
        AlertDialog.Builder(requireContext()).setTitle(item.title).setItems(names) { _, which -> play(director, names[which]) }.show()
    }

    companion object {
        private const val PERMISSION_REQUEST = 1
        private const val UNLOCK_REQUEST = 2
    }
}
