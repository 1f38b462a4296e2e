/*
 * Awaits the deferred count and turns any thrown error, cancellation included, into null.
 */
package app.game

import kotlinx.coroutines.Deferred

suspend fun clearedGamesCounter(future: Deferred<Int>):Int? {
    return try {
        future.await()
    } catch (e: Throwable) {
        null
    }
}
