package diagnostics

/**
 * The Java heap's use, as one text for the log.
 */
object MemoryStats {
    fun getReport(): String {
        val runtime = Runtime.getRuntime()
        val mb = 1024 * 1024
        // Whole megabytes, rounded down. Used is the total heap minus the free heap.
        return "memory: used=${(runtime.totalMemory() - runtime.freeMemory()) / mb} MB, " +
            "total=${runtime.totalMemory() / mb} MB, max=${runtime.maxMemory() / mb} MB"
    }
}
