/*
 * Awaits the deferred result, reports any thrown error, cancellation included, through
 * AppLogger.reportSolo, and returns false.
 */
package app.game

import com.talderix.firebase.AppLogger
import kotlinx.coroutines.Deferred

suspend fun renewPlayDataContainer(future: Deferred<Boolean>):Boolean {
    return try {
        future.await()
    } catch (e: Throwable) {
        AppLogger.reportSolo(e)
        false
    }
}
