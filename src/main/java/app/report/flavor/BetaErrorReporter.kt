/*
 * Forwards errors to AppLogger only in BETA builds, wrapped in BetaWrappedException; the log path
 * uses reportOrCache, the report path uses reportException, and each returns true only when it
 * forwarded.
 */
package app.report.flavor

import com.talderix.firebase.AppLogger
import com.talderix.firebase.AppLogger.BuildType

object BetaErrorReporter {

    class BetaWrappedException(e: Throwable) : Exception(e)

    fun logBetaError(e: Throwable) = AppLogger.run {
        if(buildType == BuildType.BETA) {
            reportOrCache(BetaWrappedException(e))
            true
        } else false
    }

    fun reportBetaError(e: Throwable) = AppLogger.run {
        if(buildType == BuildType.BETA) {
            reportException(BetaWrappedException(e))
            true
        } else false
    }
}
