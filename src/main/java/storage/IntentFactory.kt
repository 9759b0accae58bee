package storage

import android.content.Intent

/**
 * Intents for system screens; the picker asks for read, write and persistable grants.
 */
object IntentFactory {
    /**
     * The system folder picker; its result's data is the granted folder's tree URI.
     */
    fun permissionSettings(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
}
