package site

/**
 * The app's web site.
 */
object SiteInfo {
    /**
     * A fixed domain; no lookup or configuration is involved.
     */
    fun getDomain(): String = "example.com"
}
