/*
 * Saves a photo's landscape through a SaveWorker chosen once, at construction. doStart gives the
 * manifest's default view a horizon level if it has none, then starts the task. doRun calls the
 * worker and fails the task when the worker reports no success. On success, doFinish stores the
 * returned path on the photo's LandscapeInfo, but only for non-internal photos.
 */
package app.landscape.task

import platform.threads.Threads
import device.Device
import platform.AppLog
import photo.PhotoData
import photo.PhotoStore
import platform.ContextHolder
import rs.core.RsError
import rs.core.task.TaskEvent
import rs.core.task.ThreadTask
import save.ModeSaveWorker
import save.SaveWorker
import save.StorageSaveWorker
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

class SaveLandscapeTask(saveMode: Int, private val photoData: PhotoData, location: String?) : ThreadTask(Threads.main()) {
    private var saveWorker: SaveWorker
    private var keepLocal: Boolean = false

    private var localPath: String? = null
    private val photoStore: PhotoStore

    /**
     * A non-zero saveMode is passed straight to ModeSaveWorker. With zero, a supported device uses
     * the storage worker when landscape storage is initialized, and flags the photo for it;
     * otherwise it falls back to mode 6. Unsupported devices get mode 1.
     */
    init {
        if (saveMode != 0) {
            saveWorker = ModeSaveWorker(saveMode, photoData, location)
        } else {
            if (Device.isSupported()) {
                if (YoStorage.landscapeStorage.isInitialized) {
                    photoData.setStorageFlag(true)
                    saveWorker = StorageSaveWorker(photoData, location)
                } else {
                    saveWorker = ModeSaveWorker(6, photoData, location)
                }
            } else {
                saveWorker = ModeSaveWorker(1, photoData, location)
            }
        }

        // Copied at construction; setKeepLocal passes later changes on to the worker.
        saveWorker.keepLocal = keepLocal

        val context = ContextHolder.getInstance().context
        photoStore = PhotoStore(context)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        AppLog.debugFormat("SaveLandscapeTask", "onPostExecute: result=%s", localPath)
        // On failure the LandscapeInfo keeps its previous localPath.
        if (!isSuccess) return

        if (!photoData.isInternal()) {
            val landscapeInfo = photoData.landscapeInfo
            landscapeInfo?.localPath = localPath
        }
    }

    override fun doRun() {
        AppLog.debugFormat("SaveLandscapeTask", "doInBackground")
        val t = System.currentTimeMillis()

        // Failure is decided by the worker's success flag, not by whether the returned path is
        // null.
        localPath = saveWorker.save()
        if (!saveWorker.success) {
            errorFinish(RsError("SaveError", "Error saving landscape"))
        }

        AppLog.debugFormat("SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - t)
    }

    override fun doStart() {
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        val manifest = landscapeInfo.getManifest()
        val defaultView = manifest.getDefaultView()
        // Runs before super.doStart, so the worker already sees a horizon level of 500 when the
        // view had none set.
        if (!defaultView.isHorizonLevelSet()) {
            defaultView.setHorizonLevel(500)
        }
        super.doStart()
    }

    /**
     * The worker was created in init, so the new value must also be pushed to it here.
     */
    fun setKeepLocal(value: Boolean) {
        keepLocal = value
        saveWorker.keepLocal = value
    }

    companion object {

    }
}
