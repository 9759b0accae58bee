package content

import android.net.Uri
import android.webkit.MimeTypeMap
import app.host.HostApplication

/**
 * The kind of content behind a URI: a landscape (.yla) or an image, by the content resolver's type
 * or the file extension.
 */
object ContentTypes {
    enum class Type {
        LANDSCAPE, IMAGE;

        fun isLandscape() = this == LANDSCAPE

        fun isImage() = this == IMAGE
    }

    fun detect(uri: String): Type? {
        val parsed = Uri.parse(uri)
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri)
        // The resolver's type wins, and the extension's type is used only when the resolver has
        // none.
        val mime = HostApplication.instance.contentResolver.getType(parsed)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        return when {
            // The .yla check comes first, so that extension wins even over an image type. Anything
            // else gives null.
            extension.equals("yla", true) || mime == "application/x-yla" -> Type.LANDSCAPE
            mime != null && mime.startsWith("image/") -> Type.IMAGE
            else -> null
        }
    }
}
