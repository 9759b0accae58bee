package yo.lib.mp.model.options

import yo.core.options.AppOptions
import yo.core.options.ServerOptions

/**
 * All the app's options, as one line for the log.
 */
object Options {
    /**
     * Reads the current values on each call, so the line shows changes made since the last one.
     */
    override fun toString(): String {
        return "debugMode=${DebugOptions.isDebugMode}, mapServerName=${DebugOptions.getMapServerName()}, " +
            "serverHost=${ServerOptions.getHost()}, ratePromptDue=${AppOptions.isRatePromptDue}, " +
            "rateAllowed=${AppOptions.isRateAllowed}"
    }
}
