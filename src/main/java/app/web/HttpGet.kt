/*
 * Starts a GET on the IO dispatcher as soon as it is built, so the request runs in the background
 * while the caller later blocks in getResponse for its result.
 */
package app.web

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class HttpGet {
    private val deferred : Deferred<String>

    constructor(url: String) {

        deferred = CoroutineScope(Dispatchers.IO).async {
            getString(url)
        }
    }

    constructor(url: String, username: String, password: String) {

        deferred = CoroutineScope(Dispatchers.IO).async {
            getStringWithAuth(url, username, password)
        }
    }

    fun getResponse(): String {
        return runBlocking {
            deferred.await()
        }
    }

    @Throws(InterruptedException::class)
    fun getResponse(seconds: Long) : String = runBlocking {
        // Seconds become milliseconds, e.g. 5 becomes 5000; on expiry only this wait is cancelled,
        // not the request itself, so a later call may still get the result.
        withTimeout(seconds * 1000L) {
            deferred.await()
        }
    }
}
