package app.landscape.task

import android.net.Uri
import platform.AppLog
import rs.core.task.CompositeTask
import state.LandscapeOpenState
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestDiskLoadTask

/**
 * Resolves the landscape for a URI, registering it in LandscapeInfoCollection and loading its
 * manifest from disk when it has none yet.
 */
class OpenLandscapeTask(private val uri: Uri) : CompositeTask() {
    private var landscapeInfo: LandscapeInfo? = null
    private var state = LandscapeOpenState()

    fun getState(): LandscapeOpenState {
        return state
    }

    /**
     * isSuccess is set first and cleared only when no manifest is present, so a failed disk load
     * ends with isSuccess false.
     */
    private fun updateState() {
        val value = state
        value.isSuccess = true
        val t = landscapeInfo
        val tx = t
        if (tx != null && tx.hasManifest) {
            value.isLoading = false
            // Content-scheme URIs are flagged so callers can tell provider-backed landscapes from
            // file paths.
            value.isContentUri = uri.scheme == "content"
        } else {
            value.isSuccess = false
        }
    }

    private fun doManifestLoad(loadTask: LandscapeManifestDiskLoadTask, landscapeInfo: LandscapeInfo) {
        val manifest = loadTask.getResult()
        if (manifest != null) {
            landscapeInfo.setManifest(manifest)
        }
        updateState()
    }

    override fun doInit() {
        AppLog.d("OpenLandscapeTask", "opening $uri ...")
        // The URI string is the collection key, so reopening the same URI reuses the same
        // LandscapeInfo.
        val id = uri.toString()
        val t = LandscapeInfoCollection.getOrNull(id)
        val landscapeInfo = t ?: LandscapeInfo(id)
        this.landscapeInfo = landscapeInfo

        if (LandscapeInfoCollection.getOrNull(id) == null) {
            LandscapeInfoCollection.put(landscapeInfo)
        }

        state.landscapeInfo = landscapeInfo
        if (!landscapeInfo.hasManifest) {
            val loadTask = LandscapeManifestDiskLoadTask(id)
            // The state is refreshed only after the child task finishes; a null result leaves the
            // info without a manifest.
            loadTask.onFinishSignal.add { doManifestLoad(loadTask, landscapeInfo) }
            add(loadTask)
            return
        }
        updateState()
    }
}
