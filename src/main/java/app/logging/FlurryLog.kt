/*
 * Queues analytics events in a shared list until pushLog sends them all in order, and forwards
 * exceptions to Analytics only when enabled is set and Analytics reports ready. Both entry points
 * catch any Exception and pass it to the logger's report instead of throwing.
 */
package app.logging

import app.analytics.Analytics
import app.log.LogLevel

class FlurryLog {

    companion object Logger {
        private const val TAG = "LibsFlurry"
        var enabled = false

        val pending = ArrayList<Pair<String, Map<String, String>>>()

        private fun log(message: String) {
            LoggerHolder.logger?.log(LogLevel.INFO, TAG, message)
        }

        fun pushLog() {
            try {
                log("+++ pushLog ${pending.size} START +++")

                for ((eventName, params) in pending) {
                    Analytics.logEvent(eventName, params)
                    log(eventName + params)
                }
                log("+++ pushLog END +++")
                // Reached only if every event was sent; if one send throws, the whole list is
                // kept, including events that were already sent.
                pending.clear()

            } catch (x: Exception) {
                LoggerHolder.logger?.report(x)
            }
        }

        fun logException(name: String?, message: String?, throwable: Throwable?) {
            try {
                if (enabled && Analytics.isReady()) {
                    Analytics.logException(name, message, throwable, null)
                }
            } catch (x: Exception) {
                LoggerHolder.logger?.report(x)
            }
        }
    }
}
