/*
 * Builds the item list of the surprise sub-menu. rebuild clears the list, then adds entries from
 * the selected location's landscape manifest, a Football entry, Fiesta and Amelie entries
 * according to the parent MenuViewModel's flags, and finally ad entries when the licence and store
 * allow them. MenuViewModel.rebuildItems calls rebuild before building its own lists.
 */
package app.menu

import device.Capabilities
import device.StoreType
import rs.lib.mp.ui.ViewModel
import platform.AppMode
import settings.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import platform.BuildFlags

/**
 * View model wraps into surprise menu items.
 */
class SurpriseMenuViewModel : ViewModel {
    /**
     * The parent model, read only for its Fiesta and Amelie flags.
     */
    private val menuViewModel: MenuViewModel
    val items: MutableList<MenuItem> = ArrayList()

    constructor(menuViewModel: MenuViewModel) {
        this.menuViewModel = menuViewModel
    }

    fun rebuild() {
        items.clear()
        // Throws IllegalStateException when no location is selected; the error call below throws
        // the same way when no landscape info is found.
        val locationId =
            YoModel.locationManager.getSelectedId()
                ?: throw IllegalStateException("Required value was null.")
        val landscapeId =
            YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val info =
            LandscapeInfoCollection.getOrNull(landscapeId) ?: error("Landscape info not found for $landscapeId")
        // Manifest entries are added only when the manifest, its surprise menu and its children
        // are all present; each child gives its id, its localized label and its emoji.
        if (info.hasManifest) {
            val surpriseMenuUi = info.manifest.surpriseMenuUi
            if (surpriseMenuUi != null) {
                val children = surpriseMenuUi.children
                if (children != null) {
                    for (child in children) {
                        val item = MenuItem(child.id, null, Strings.localize(child.label))
                        item.emoji = child.emoji
                        items.add(item)
                    }
                }
            }
        }
        // Football is added on every rebuild; item is reused for each entry that follows.
        var item = MenuItem("football", null, Strings.localize("Football"))
        item.emoji = "\u26BD"
        items.add(item)
        if (menuViewModel.isFiestaEnabled) {
            item = MenuItem("fiesta", null, Strings.localize("Fiesta"))
            item.emoji = "\uD83C\uDF88"
            items.add(item)
        }
        if (menuViewModel.isAmelieEnabled) {
            item = MenuItem("amelie", null, Strings.localize("Amelie"))
            item.emoji = "\u2601"
            items.add(item)
        }

        // The ad entries need the same licence and capture conditions as the unlock entry in
        // MenuViewModel, but the Huawei store is excluded instead of checking people unlock.
        if (AppMode.isPremium) {
            val licenseManager = YoModel.licenseManager
            if (licenseManager.isFree && Capabilities.isPurchaseSupported()) {
                if (!licenseManager.isTrial) {
                    if (Capabilities.store != StoreType.HUAWEI) {
                        if (!BuildFlags.storeShotsEnabled && !BuildFlags.videoCaptureEnabled) {
                            // Throws when no locale tag is available; the language code decides
                            // which of the two titles is used, with "ru" taking the
                            // Unicode-escaped one.
                            val tag = Strings.localeTag() ?: error("Required value was null.")
                            val isRu = Strings.languageOf(tag).lowercase() == "ru"
                            val title = if (isRu) "\u0421\u043D\u043E\u0443 \u0413\u043B\u043E\u0431\u0443\u0441" else "Snow Globus"
                            item = MenuItem(
                                "snow_globus",
                                null,
                                "$title - ${Strings.localize("Ad")}"
                            )
                            item.emoji = "\uD83C\uDF84"
                            items.add(item)
                            // The fillwords entry also needs its remote-config flag, and it is
                            // highlighted with its own icon.
                            if (YoModel.remoteConfig.getBoolean("fillwords_show_menu_item")) {
                                item = MenuItem(
                                        "fillwords",
                                        null,
                                        "\u0418\u0433\u0440\u0430 \u0432 \u0441\u043B\u043E\u0432\u0430 - ${Strings.localize("Ad")}"
                                    )
                                item.iconName = "fillwords"
                                item.highlighted = true
                                items.add(item)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDispose() {
    }

    companion object
}
