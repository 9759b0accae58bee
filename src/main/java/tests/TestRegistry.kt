/*
 * Keeps one running developer test. start makes a DevTest, logs its name and makes it current,
 * replacing any earlier one; getCurrentTest throws when none was started.
 */
package tests

import platform.AppLog

/**
 * The developer test that runs now, if any.
 */
object TestRegistry {
    class DevTest(val name: String) {
        var isFinished = false
            private set

        fun finish() {
            isFinished = true
        }
    }

    private var currentTest: DevTest? = null

    fun start(name: String): DevTest {
        AppLog.info("TestRegistry", "start: $name")
        return DevTest(name).also { currentTest = it }
    }

    fun getCurrentTest(): DevTest = checkNotNull(currentTest) { "No test is running" }
}
