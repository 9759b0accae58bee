package location

/**
 * Location ids: a geoname id carries the "gn:" prefix; "#home" and other "#" ids are the app's own.
 */
object LocationIds {
    const val HOME = "#home"

    fun withGeonamePrefix(id: String): String = "gn:$id"

    /**
     * Bare ids get the "gn:" prefix, so 123 becomes gn:123. Ids that already contain "gn:" stay as
     * they are.
     */
    fun normalize(id: String): String = if (id.startsWith("#") || id.contains("gn:")) id else withGeonamePrefix(id)
}
