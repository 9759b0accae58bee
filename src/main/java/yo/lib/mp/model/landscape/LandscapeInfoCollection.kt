package yo.lib.mp.model.landscape

/**
 * The landscape infos known to the app, by id.
 */
object LandscapeInfoCollection {
    /**
     * Shared by the whole process and not synchronized; a put with an existing id replaces the
     * earlier info.
     */
    private val infos = HashMap<String, LandscapeInfo>()

    fun getOrNull(id: String): LandscapeInfo? = infos[id]

    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }
}
