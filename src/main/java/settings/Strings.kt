package settings

import java.util.Locale

/**
 * The app's texts. Texts stand as they are written; formats take {0}, {1}... placeholders.
 */
object Strings {
    fun localize(text: String): String = text

    fun localizeFormat(format: String, vararg args: String): String {
        var result = localize(format)
        // Replaced in order: ("{0} of {1}", "a", "b") gives "a of b".
        args.forEachIndexed { i, arg -> result = result.replace("{$i}", arg) }
        return result
    }

    fun localeTag(): String? = Locale.getDefault().toLanguageTag()

    fun languageOf(tag: String): String = Locale.forLanguageTag(tag).language
}
