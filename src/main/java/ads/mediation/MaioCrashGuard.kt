/*
 * Decides whether Maio should be held back by comparing a cached token against a comma-separated
 * id list kept in a BaseZoneFetcher store. flush refreshes that store, while isMaioMatched only
 * reads what the store already holds.
 */
package ads.mediation

import android.content.Context
import app.holder.BaseZoneFetcher
import app.holder.ConfigKey
import app.log.LogLevel
import app.logging.LoggerHolder
import app.util.DateFormatter

class MaioCrashGuard(
    context: Context?,
    url: String,
    user: String,
    pass: String,
    private val immediateSend: Boolean,
) {
    private val store = BaseZoneFetcher(context, url, user, pass)

    fun flush(context: Context?) {
        try {
            // Passes 0 as the fetch argument when immediateSend is set, otherwise 43200;
            // exceptions are reported, not thrown.
            store.fetch(context, if (immediateSend) 0L else 43200L) { _, _ -> }
        } catch (e: Exception) {
            LoggerHolder.logger?.report(e)
        }
    }

    fun isMaioMatched(getTokenCache: () -> String?): Boolean {
        try {
            // A null token skips the check entirely, and the method returns false.
            getTokenCache()?.also { token ->
                val maioIdsString = store.getString(maioIds)

                if (maioIdsString.isNotEmpty()) {
                    // Matches exactly: with "a1,b2", the token "b2" returns true but "b" does not.
                    // An empty list never matches.
                    maioIdsString.split(",").forEach { id ->
                        if (token == id) {
                            LoggerHolder.logger?.log(
                                LogLevel.DEBUG,
                                "AdnCrashPrevent",
                                "Crash prevent. Maio is matched. return true. [$token]"
                            )
                            return true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Failures are logged with their stack trace and treated as no match.
            LoggerHolder.logger?.log(
                LogLevel.ERROR,
                "AdnCrashPrevent",
                DateFormatter.stackTrace(e)
            )
        }
        return false
    }

    companion object {
        private val maioIds = ConfigKey<String>("maio", "")
    }
}
