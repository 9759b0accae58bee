/*
 * Builds two lists of menu entries, topItems and items, from state handed in through setters
 * (location, menu mode, wallpaper, Amelie and Fiesta flags) plus app mode, build flags, device
 * capabilities, licence state and remote config. rebuildItems clears and refills both lists, after
 * first rebuilding the surprise sub-menu, which reads the Amelie and Fiesta flags back from this
 * model. setLocationInfo must be called before rebuildItems or setMenuMode, because the radar
 * lookups read the lateinit locationInfo. All setters but setMenuMode only store a value, which
 * shows up at the next rebuild.
 */
package app.menu

import platform.BuildFlags
import device.Capabilities
import location.LocationInfo
import settings.Strings
import random.RandomHelper
import rs.lib.mp.ui.ViewModel
import platform.AppMode
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.radar.YoRadar

class MenuViewModel : ViewModel() {
    /**
     * Reading this before setLocationInfo throws UninitializedPropertyAccessException.
     */
    lateinit var locationInfo: LocationInfo
        private set

    private var wallpaperEnabled = false

    var isAmelieEnabled = false
        private set

    var isFiestaEnabled = false
        private set

    /**
     * Given this model so its rebuild can read isFiestaEnabled and isAmelieEnabled.
     */
    val surpriseMenu = SurpriseMenuViewModel(this)

    /**
     * Special menu items.
     */
    val topItems: MutableList<MenuItem> = ArrayList()

    /**
     * Main menu items.
     */
    val items: MutableList<MenuItem> = ArrayList()

    /**
     * Only mode 2 can add the report-weather entry; the default is 1.
     */
    private var menuMode = 1

    fun setLocationInfo(value: LocationInfo) {
        locationInfo = value
    }

    fun setAmelieEnabled(value: Boolean) {
        isAmelieEnabled = value
    }

    fun setFiestaEnabled(value: Boolean) {
        isFiestaEnabled = value
    }

    /**
     * The new mode is stored before the items are rebuilt, so that rebuild reads it.
     */
    fun setMenuMode(mode: Int) {
        menuMode = mode
        rebuildItems()
    }

    fun setWallpaperEnabled(value: Boolean) {
        wallpaperEnabled = value
    }

    fun rebuildItems() {
        // The surprise menu's rebuild throws when no location is selected or the landscape info is
        // missing, and that exception leaves both lists here unchanged.
        surpriseMenu.rebuild()
        topItems.clear()
        val updateWeather = MenuItem("update_weather", "refresh", Strings.localize("Update Weather"))
        topItems.add(updateWeather)
        val surprises = MenuItem("surprises", "cake", Strings.localize("Surprises"))
        topItems.add(surprises)
        if (AppMode.isPremium && Capabilities.isAlarmSupported()) {
            val alarmClock = MenuItem("alarm_clock", null, Strings.localize("Alarm Clock"))
            topItems.add(alarmClock)
        }

        items.clear()
        // The unlock entry needs premium mode, a free licence, purchase support, no trial, either
        // no people unlock or an internal build, and neither store shots nor video capture.
        if (AppMode.isPremium) {
            val licenseManager = YoModel.licenseManager
            if (licenseManager.isFree && Capabilities.isPurchaseSupported()) {
                if (!licenseManager.isTrial) {
                    if (!YoModel.licenseManager.canUnlockForPeople || BuildFlags.internalBuild) {
                        if (!BuildFlags.storeShotsEnabled && !BuildFlags.videoCaptureEnabled) {
                            val titles = arrayOf(
                                "No limits!",
                                "Remove limitations",
                                "Remove ads",
                                "Get Full Version"
                            )
                            // One of the four titles is picked at random on each rebuild.
                            val labelTag = titles[RandomHelper.randomIndex(titles)]
                            val unlockLabel = Strings.localize(labelTag)
                            val item = MenuItem("buy_unlimited", 3, "yowindow_circle", unlockLabel)
                            item.highlighted = true
                            // Set subLabel to the English title
                            item.setSubLabel(labelTag)
                            val discount = YoModel.licenseManager.discountPercent
                            // In sale mode, for a user without an introductory subscription, the
                            // sale title replaces the random one and explicit colours replace the
                            // -1 defaults.
                            if (YoModel.licenseManager.isSaleMode && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
                                item.title = Strings.localizeFormat("Sale! {0}% off", "" + discount)
                                item.setEndColor(4281313536L)
                                item.setStartColor(4294967295L)
                                item.discounted = true
                            }
                            items.add(item)
                        }
                    }
                }
            }
        }
        // Test and Debug use the same condition with the operands swapped, so they always appear
        // together.
        if (BuildFlags.internalBuild || DebugOptions.isDebugMode) {
            val test = MenuItem("test", null, "Test")
            test.emoji = "\uD83D\uDE80"
            items.add(test)
        }
        if (DebugOptions.isDebugMode || BuildFlags.internalBuild) {
            val debug = MenuItem("debug", null, "Debug")
            debug.emoji = "\uD83C\uDF5E"
            items.add(debug)
        }
        if (BuildFlags.extraFeatures) {
            if (BuildFlags.storeShotsEnabled) {
                items.add(MenuItem("store_shots", null, Strings.localize("Store shots")))
            }
            if (BuildFlags.videoCaptureEnabled) {
                items.add(MenuItem("video_capture", null, Strings.localize("Video capture")))
            }
        }
        // When localization returns the English source unchanged, the entry is titled "Settings"
        // instead; a real translation is kept as is.
        var optionsTitle = Strings.localize("Options")
        if (optionsTitle == "Options") {
            optionsTitle = "Settings"
        }
        val options = MenuItem("settings", "settings", optionsTitle)
        items.add(options)
        // Shown only in menu mode 2, when weather is reportable and the build is not beta.
        if (this.menuMode == 2 && AppMode.isWeatherReportable && !AppMode.isBetaBuild) {
            val report = MenuItem("report_weather", "report_weater", Strings.localize("Report Weather"))
            items.add(report)
        }
        val weatherDetails = MenuItem("weather", "cloud_queue_grey", Strings.localize("Weather"))
        items.add(weatherDetails)
        val landscape = MenuItem("landscape", "landscape", Strings.localize("Landscape"))
        items.add(landscape)
        // The label and icon are looked up even when the radar entry is left out.
        val isRadarEnabled =
            YoRadar.isRadarAvailable(this.locationInfo) && Capabilities.isRadarSupported()
        val label = YoRadar.findRadarLabel(this.locationInfo)
        val icon = YoRadar.findRadarIconId(this.locationInfo)
        if (isRadarEnabled) {
            items.add(MenuItem("radar", icon, label))
        }
        if (AppMode.isPremium) {
            if (Capabilities.isShareSupported()) {
                // The separator is added only together with Share, right before it.
                items.add(MenuItem.Factory.createSeparator())
                items.add(MenuItem("share", "share", Strings.localize("Share")))
            }
        }
        if (wallpaperEnabled) {
            if (Capabilities.isWallpaperSupported()) {
                items.add(MenuItem("wallpaper", "wallpaper", Strings.localize("Set As Wallpaper")))
            }
        }
        if (AppMode.isPremium) {
            if (Capabilities.isRatingSupported()) {
                // Added when a rating prompt is due or rating is not allowed.
                if (AppOptions.isRatePromptDue || !AppOptions.isRateAllowed) {
                    items.add(MenuItem("rate", "heart", Strings.localize("Rate YoWindow")))
                }
            }
        }
        // A help entry with id "help" is always added; only its icon and title differ between beta
        // and other builds.
        if (AppMode.isBetaBuild) {
            val help = MenuItem("help", "send", Strings.localize("Report issue"))
            items.add(help)
        } else {
            val help = MenuItem("help", "ambulance", Strings.localize("Problem?"))
            items.add(help)
        }
        val notificationText = YoModel.remoteConfig.getString("overflow_notification_text")
        // No entry when the remote text is empty or null. isAd is the negation of the "not ad"
        // flag; ads go only to free licences with style 3, other notices go to everyone with style
        // 0. Example: not_ad false gives isAd true, so the entry appears only for a free licence,
        // with style 3.
        if ("" != notificationText && notificationText != null) {
            val isAd = !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad")
            if (!isAd || YoModel.licenseManager.isFree) {
                val style = if (isAd) 3 else 0
                items.add(MenuItem("notification", style, "yowindow_square", Strings.localize(notificationText)))
            }
        }
    }

    override fun onDispose() {}

    companion object
}
