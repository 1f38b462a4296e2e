package app.util

/** Helpers of the effect coroutines. */
object CollectionUtils {
    /** Suspends the coroutine for ms milliseconds. */
    suspend fun delay(ms: Long) = kotlinx.coroutines.delay(ms)
}
