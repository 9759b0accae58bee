package photo

import android.content.Context

/**
 * The store of the user's landscape photos.
 */
class PhotoStore(private val context: Context)
