/*
 * A SaveWorker whose target folder is the landscape storage's folder, which is never null.
 */
package save

import java.io.File
import photo.PhotoData
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Saves into the landscape storage.
 */
class StorageSaveWorker(photoData: PhotoData, location: String?) : SaveWorker(photoData, location) {
    override fun getFolder(): File = YoStorage.landscapeStorage.getFolder()
}
