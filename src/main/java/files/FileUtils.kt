package files

import java.io.File

/**
 * When deleteDirectory returns false, part of the tree may already have been deleted.
 */
object FileUtils {
    /**
     * Deletes the directory with all it holds; true when nothing of it is left.
     */
    fun deleteDirectory(dir: File): Boolean = dir.deleteRecursively()
}
