package platform

/**
 * Wall clock time in ms.
 */
object Clock {
    fun now(): Long = System.currentTimeMillis()
}
