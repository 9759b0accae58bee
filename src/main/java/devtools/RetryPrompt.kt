package devtools

import platform.AppLog

/**
 * The developer's retry prompt: while visible, it offers to run onRetry.
 */
class RetryPrompt(private val onRetry: () -> Unit) {
    var isVisible = false
        private set

    fun setVisible(value: Boolean) {
        isVisible = value
    }

    fun show() {
        AppLog.info("RetryPrompt", "show: visible=$isVisible")
    }

    fun retry() {
        // Retry does nothing while hidden, and show only logs without changing visibility.
        if (isVisible) onRetry()
    }
}
