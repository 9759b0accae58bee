package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.menu.MenuModel
import controller.BaseController
import deviceinfo.DeviceInfo
import diagnostics.MemoryStats
import files.FileUtils
import settings.Strings
import java.io.File
import yo.app.R.id as MenuId
import yo.app.R.layout as MenuLayout
import platform.AppLog
import platform.ContextHolder
import rs.core.log
import rs.lib.mp.pixi.SpriteTreeDumper
import rs.lib.mp.ui.ListMenuAdapter
import rs.lib.mp.ui.ListMenuItem
import server.YoServer
import services.AppServices
import site.SiteInfo
import storage.StorageDirs
import yo.app.R
import yo.core.options.ServerOptions
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.tv.TvFragment

/**
 * Debug menu shown from the host fragment. The AlertDialog is built lazily on the first show() and
 * reused afterwards, so later calls only re-show it.
 */
class DebugDialog(
    private val host: HostProvider
) {
    private val menuModel: MenuModel = ViewModelProvider(host.fragment).get(MenuModel::class.java)
    private var dialog: AlertDialog? = null

    fun getController(): BaseController {
        return host.fragment.getMainController()
    }

    private fun getActivity(): Activity {
        return getController().getActivity()
    }

    fun show() {
        // A local copy is taken so that the smart cast to non-null works; the property itself is a
        // mutable var.
        var dialog = dialog
        if (dialog == null) {
            dialog = createDialog()
            this.dialog = dialog
        }
        dialog.show()
    }

    private fun createDialog(): AlertDialog {
        val context = host.fragment.requireContext()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(MenuLayout.dialog, null)
        // prepare() runs before getItems() below, so the adapter is built from the prepared item
        // list.
        menuModel.prepare()
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        val dialog = builder.create()

        val fragment = host.fragment
        val list = view.requireViewById<ListView>(R.id.list)
        list.adapter = ListMenuAdapter(context, MenuLayout.item, MenuId.text, menuModel.getItems().toTypedArray())
        // Server entries are matched before the when block, so an id that matches both a server id
        // and a case still opens the URL editor.
        list.onItemClickListener = AdapterView.OnItemClickListener { parent, view1, position, id ->
            val item = list.adapter.getItem(position) as ListMenuItem
            if (item.id == MenuModel.yoServerId) {
                showUrlEditDialog(MenuModel.yoServerId, "yoserver URL")
                dialog.dismiss()
            }
            if (item.id == MenuModel.mapServerId) {
                showUrlEditDialog(MenuModel.mapServerId, "Map server URL")
                dialog.dismiss()
            }
            when (item.id) {
                "checkShowcaseUpdates" -> {
                    CheckShowcaseVersionWorker.schedule(1000L, AppServices.getContext())
                    dialog.dismiss()
                }
                "dumpMemory" -> {
                    dumpMemory()
                }
                "newLandscapesGuide" -> {
                    dialog.dismiss()
                    fragment.actionController.open()
                }
                "oldLandscapeOrganizer" -> {
                    (fragment as TvFragment).openOrganizer(null)
                }
                "rainNotification" -> {
                    AppServices.getRainNotifications().showNotification()
                    dialog.dismiss()
                }
                "temperatureLeapNotification" -> {
                    AppServices.getTemperatureLeapNotifications().showNotification()
                    dialog.dismiss()
                }
                "test2" -> {
                    fragment.actionController.runTest()
                    dialog.dismiss()
                }
                MenuModel.locationTestId -> {
                    LocationTestLauncher.launch(host.getScreen())
                    dialog.dismiss()
                }
                "testCrash" -> {
                    throw IllegalStateException("test-crash")
                }
                "dumpOptions" -> {
                    dumpOptions()
                }
                "gc" -> {
                    Runtime.getRuntime().gc()
                }
                "timeSwipeTutorial" -> {
                    // The tutorial is shown on the controller's thread, and the dialog is
                    // dismissed from that posted block too, so both happen after the click
                    // returns.
                    getController().getThreadController().post {
                        getController().getTimeSwipeTutorial().show()
                        dialog.dismiss()
                    }
                }
                "discardUnlimited" -> {
                    resetSubscriptions()
                    dialog.dismiss()
                }
                "cleanLandscapeCache" -> {
                    deleteLandscapeCache()
                    dialog.dismiss()
                }
                "dumpDeviceInfo" -> {
                    log(DeviceInfo.describe())
                }
                "dumpSpriteTree" -> {
                    dumpSpriteTree()
                }
            }
        }
        return dialog
    }

    private fun dumpOptions() {
        // Posted to the controller's thread so the options are read there rather than on the UI
        // thread.
        getController().getThreadController().post {
            logOptions()
        }
    }

    private fun logOptions() {
        AppLog.log(YoModel.options.toString())
    }

    private fun dumpSpriteTree() {
        getController().getThreadController().post {
            logSpriteInfo()
        }
    }

    private fun logSpriteInfo() {
        // checkNotNull throws IllegalStateException when the renderer has no stage yet.
        AppLog.log(SpriteTreeDumper.dump(checkNotNull(getController().getRenderer().getStage())))
    }

    /**
     * Removes three trees: the landscape cache path, appdata under filesDir, and appdata under the
     * storage root. Only the first result is logged.
     */
    private fun deleteLandscapeCache() {
        val android = ContextHolder.getInstance()
        val context: Context = android.getContext()
        // clear this
        val dir = File(LandscapeServer.getCachePath())
        val result = FileUtils.deleteDirectory(dir) // boolean
        AppLog.log("cleanLandscapeCache(), after deleteDirectory(), dir=$dir, result=$result")
        // and this
        FileUtils.deleteDirectory(File(context.filesDir, "appdata"))
        FileUtils.deleteDirectory(File(StorageDirs.getStorageRoot(context), "appdata"))
        Toast.makeText(getActivity(), "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    private fun resetSubscriptions() {
        val licenseManager = YoModel.licenseManager
        // Throws when the license manager has no billing model. Each flag is cleared only if it is
        // currently set.
        val billingModel = checkNotNull(licenseManager.billingModel)
        if (billingModel.isUnlimitedSubscribed()) {
            billingModel.setUnlimitedSubscribed(false)
        }
        if (billingModel.isUnlockedForPeople()) {
            billingModel.setUnlockedForPeople(false)
        }
        if (licenseManager.isTrial()) {
            licenseManager.discardTrial()
        }
    }

    private fun showUrlEditDialog(id: String, title: String) {
        val dialog = AlertDialog.Builder(getActivity())
        dialog.setTitle(title)
        val input = EditText(getActivity())
        input.inputType = InputType.TYPE_CLASS_TEXT
        var value: String? = ""
        when (id) {
            MenuModel.yoServerId -> {
                value = ServerOptions.getHost()
                if (value == null) {
                    value = YoServer.getHost()
                }
            }
            MenuModel.mapServerId -> {
                value = DebugOptions.getMapServerName()
                if (value == null) {
                    value = YoModel.remoteConfig.forecaRadarBaseUrl
                    val i = value.indexOf("://")
                    if (i != -1) {
                        value = value.substring(i + 3)
                    }
                    val j = value.indexOf("." + SiteInfo.getDomain())
                    if (j != -1) {
                        value = value.substring(0, j)
                    }
                }
            }
            else -> {
                // Only the two server ids are valid here; any other id is a programming error.
                throw IllegalStateException("Unexpected id=$id")
            }
        }

        input.setText(value)
        dialog.setView(input)
        dialog.setPositiveButton("OK") { dialog, whichButton ->
            saveUrl(id, input.text.toString())
        }
        dialog.setNegativeButton(
            Strings.localize("Cancel")
        ) { dialog, whichButton -> dialog.cancel() }
        val alertDialog = dialog.create()
        // The window exists only after create(), so the soft input mode is set between create()
        // and show().
        checkNotNull(alertDialog.window).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        alertDialog.show()
        // The keyboard is shown or hidden through view.post, so it acts after the focus change has
        // settled.
        input.onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus ->
                view.post {
                    val imm = getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (hasFocus) {
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                    } else {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
                    }
                }
            }
        input.requestFocus()
    }

    /**
     * An empty entry is stored as null, which clears the override. For the yo server the live host
     * then falls back to "android1".
     */
    private fun saveUrl(id: String, url: String?) {
        // change empty string (use default) into null
        val value = if ("" == url) null else url
        when (id) {
            MenuModel.yoServerId -> {
                ServerOptions.setHost(value)
                val yoClientId = value ?: "android1"
                YoServer.setHost(yoClientId)
            }
            MenuModel.mapServerId -> {
                DebugOptions.setMapServerName(value)
            }
        }
    }

    private fun dumpMemory() {
        // Collection is requested first so the report shows retained memory rather than garbage
        // waiting to be collected.
        System.gc()
        val s = MemoryStats.getReport()
        AppLog.log(s)
    }

}
