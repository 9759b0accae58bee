package platform.util

/**
 * State checks that throw IllegalStateException with the given message.
 */
object Checks {
    /**
     * The message is only used when the check fails.
     */
    fun requireNull(value: Any?, message: String) = check(value == null) { message }

    fun requireFalse(value: Boolean, message: String) = check(!value) { message }
}
