package app.menu

/**
 * Menu entry with a title and an optional summary.
 */
open class TitledItem(id: String, val title: String) : ToggleItem(id) {

    var isEnabled: Boolean = true

    var summary: String? = null

    /**
     * Adds the title and summary to the base text.
     */
    override fun toString(): String {
        return "${super.toString()}, title=${title}, summary=${summary}"
    }

}
