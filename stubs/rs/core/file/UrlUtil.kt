// Small working replacement of the maker's core library (rs.core): URL checks.
package rs.core.file

object UrlUtil {
    fun isWebUrl(url: String): Boolean {
        val s = url.trim().lowercase()
        return s.startsWith("http://") || s.startsWith("https://") || s.startsWith("www.")
    }
}
