package photo

import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A user's landscape photo: the picture file, the landscape it makes, and whether it is one of the
 * app's internal photos or is kept in the storage.
 */
class PhotoData(var landscapeInfo: LandscapeInfo?, val photo: File, private val internal: Boolean = false) {
    private var storageFlag = false

    fun setStorageFlag(value: Boolean) {
        storageFlag = value
    }

    fun isInternal(): Boolean = internal
}
