/*
 * Builds the debug menu's list of commands, each a ListMenuItem pairing an id with its shown
 * label, and keeps it in a ViewModel. prepare fills the list in a fixed order, which is the order
 * getItems hands back, so getItems is empty until prepare has run.
 */
package app.menu

import androidx.lifecycle.ViewModel
import rs.lib.mp.ui.ListMenuItem

/**
 * The debug menu's commands.
 */
class MenuModel : ViewModel() {
    private val items = ArrayList<ListMenuItem>()

    /**
     * Clearing first lets prepare run again without doubling every entry.
     */
    fun prepare() {
        items.clear()
        add(yoServerId, "Yo server URL")
        add(mapServerId, "Map server URL")
        add("checkShowcaseUpdates", "Check showcase updates")
        add("dumpMemory", "Dump memory")
        add("newLandscapesGuide", "New landscapes guide")
        add("rainNotification", "Rain notification")
        add("temperatureLeapNotification", "Temperature leap notification")
        add("test2", "Test 2")
        add(locationTestId, "Location test")
        add("testCrash", "Test crash")
        add("dumpOptions", "Dump options")
        add("gc", "GC")
        add("timeSwipeTutorial", "Time swipe tutorial")
        add("discardUnlimited", "Discard unlimited")
        add("cleanLandscapeCache", "Clean landscape cache")
        add("dumpDeviceInfo", "Dump device info")
        add("dumpSpriteTree", "Dump sprite tree")
    }

    private fun add(id: String, label: String) {
        items.add(ListMenuItem(id, label))
    }

    /**
     * This is the backing list itself, so a later prepare also changes a list a caller already
     * holds.
     */
    fun getItems(): List<ListMenuItem> = items

    /**
     * Only these three ids are named constants; the other ids are plain strings inside prepare.
     */
    companion object {
        const val yoServerId = "yoServer"
        const val mapServerId = "mapServer"
        const val locationTestId = "locationTest"
    }
}
