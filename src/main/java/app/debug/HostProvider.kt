package app.debug

/**
 * The host of the debug dialog: the main screen.
 */
interface HostProvider {
    /**
     * MainFragment returns itself both here and from getScreen.
     */
    val fragment: MainFragment

    fun getScreen(): MainFragment
}
