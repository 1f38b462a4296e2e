/*
 * Suspends until the deferred commit finishes and returns its Boolean result; if the deferred
 * failed, await rethrows that failure.
 */
package app.prefs

import kotlinx.coroutines.Deferred

suspend fun commitAwaitTask(deferred: Deferred<Boolean>): Boolean {
    return deferred.await()
}
