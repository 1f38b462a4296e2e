/*
 * Forwards errors to AppLogger only in DEBUG builds, wrapped in DebugWrappedException; the log
 * path uses reportOrCache, the report path uses reportException, and each returns true only when
 * it forwarded.
 */
package app.report.flavor

import com.talderix.firebase.AppLogger
import com.talderix.firebase.AppLogger.BuildType

object DebugErrorReporter {

    class DebugWrappedException(e: Throwable) : Exception(e)

    fun logDebugError(e: Throwable) = AppLogger.run{
        if(buildType == BuildType.DEBUG) {
            reportOrCache(DebugWrappedException(e))
            true
        } else false
    }

    fun reportDebugError(e: Throwable) = AppLogger.run{
        if(buildType == BuildType.DEBUG) {
            reportException(DebugWrappedException(e))
            true
        } else false
    }
}
