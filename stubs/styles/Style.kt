// Plain stand-in for the engine's UI style: named int and float values and the font set.
package styles

class Style(private val values: Map<String, Any> = emptyMap()) {
    class Font(val name: String)

    class FontSet(val defaultFont: Font)

    val fontSet = FontSet(Font("default"))

    fun getInt(name: String): Int = values[name] as? Int ?: 0

    fun getFloat(name: String): Float = values[name] as? Float ?: 1f
}
