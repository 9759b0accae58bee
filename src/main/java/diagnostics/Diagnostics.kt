package diagnostics

import android.util.Log

/**
 * The problems found by checks (Asserts) since the last reset.
 */
object Diagnostics {
    val problems = ArrayList<String>()

    fun report(message: String) {
        Log.e("Diagnostics", message)
        // Problems are kept until reset, so the list grows with every report.
        problems.add(message)
    }

    fun reset() {
        problems.clear()
    }
}
