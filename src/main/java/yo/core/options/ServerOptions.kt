package yo.core.options

/**
 * The server host chosen by the developer; null means the default.
 */
object ServerOptions {
    /**
     * Null keeps the default host; setHost(null) returns to it.
     */
    private var host: String? = null

    fun getHost(): String? = host

    fun setHost(value: String?) {
        host = value
    }
}
