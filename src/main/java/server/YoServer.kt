package server

/**
 * The app's server client: the host its requests go to.
 */
object YoServer {
    /**
     * Default until setHost replaces it; held only in memory.
     */
    private var host = "android1"

    fun getHost(): String = host

    fun setHost(value: String) {
        host = value
    }
}
