/*
 * Forwards errors to AppLogger only in ALPHA builds, wrapped in AlphaWrappedException; the log
 * path uses reportOrCache, the report path uses reportException, and each returns true only when
 * it forwarded.
 */
package app.report.flavor

import com.talderix.firebase.AppLogger
import com.talderix.firebase.AppLogger.BuildType

object AlphaErrorReporter {

    class AlphaWrappedException(e: Throwable) : Exception(e)

    fun logAlphaError(e: Throwable) = AppLogger.run {
        if(buildType == BuildType.ALPHA) {
            reportOrCache(AlphaWrappedException(e))
            true
        } else false
    }

    fun reportAlphaError(e: Throwable) = AppLogger.run {
        if(buildType == BuildType.ALPHA) {
            reportException(AlphaWrappedException(e))
            true
        } else false
    }
}
