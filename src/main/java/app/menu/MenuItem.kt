/*
 * Holds one menu entry: an id, a style number, icon name and title, with display extras such as
 * emoji, badge, sub-label, highlight and discount flags and a start and end colour. The companion
 * creates separators, which have style 1.
 */
package app.menu

/**
 * The constructor parameters are not properties; init copies them into the mutable fields below.
 */
class MenuItem(id: String, style: Int, iconName: String?, title: String?) {
    var itemId: String? = null
    var title: String? = null
    var iconName: String? = null
    var emoji: String? = null
    var highlighted = false
    private var subLabel: String? = null
    var style = 0
    var badge: String? = null
    /**
     * Start and end colours (ARGB) stay at -1 until set.
     */
    private var startColor: Long = -1
    private var endColor: Long = -1
    var discounted = false

    fun getSubLabel(): String? {
        return subLabel
    }

    fun setSubLabel(subLabel: String?) {
        this.subLabel = subLabel
    }

    fun getStartColor(): Long {
        return startColor
    }

    fun setStartColor(startColor: Long) {
        this.startColor = startColor
    }

    fun getEndColor(): Long {
        return endColor
    }

    fun setEndColor(endColor: Long) {
        this.endColor = endColor
    }

    /**
     * Leaves style at 0 for ordinary entries.
     */
    constructor(id: String, iconName: String?, title: String?) : this(id, 0, iconName, title)

    init {
        itemId = id
        this.style = style
        this.iconName = iconName
        this.title = title
    }

    override fun toString(): String {
        return "item id=" + itemId
    }

    companion object Factory {
        fun createSeparator(): MenuItem {
            // A separator has an empty id, no icon and the title "separator"; only its style of 1
            // sets it apart.
            val separator = MenuItem("", null, "separator")
            separator.style = 1
            return separator
        }
    }
}
