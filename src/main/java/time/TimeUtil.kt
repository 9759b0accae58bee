package time

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Times in ms. A time that is not set is NaN (Long.MIN_VALUE).
 */
object TimeUtil {
    /**
     * Compared by equality only; every other value, negative ones included, counts as set.
     */
    const val NaN = Long.MIN_VALUE

    fun now(): Long = System.currentTimeMillis()

    fun isNaN(time: Long): Boolean = time == NaN

    /** Hour of the day (0..23) of a local time in ms. */
    fun hourOf(time: Long): Int = Math.floorMod(time / 3_600_000L, 24L).toInt()

    /** "yyyy-MM-dd" as ms at 00:00 UTC; NaN when absent or unreadable. */
    fun parseDate(text: String?): Long = parse(text, "yyyy-MM-dd")

    /** "HH:mm" as ms from the start of the day; NaN when absent or unreadable. */
    fun parseTime(text: String?): Long = parse(text, "HH:mm")

    private fun parse(text: String?, pattern: String): Long {
        if (text == null) return NaN
        val format = SimpleDateFormat(pattern, Locale.US)
        // UTC, so dates give midnight UTC and times ms from midnight: "01:30" is 5 400 000.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            // parse reads a leading match, so trailing text is ignored.
            format.parse(text)?.time ?: NaN
        } catch (e: ParseException) {
            NaN
        }
    }
}
