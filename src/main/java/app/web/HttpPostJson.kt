/*
 * Posts a JSON object in a background coroutine started at construction, with the same
 * http-to-https fallback as the GET helpers, and offers a blocking getResponse and a suspending
 * awaitPostResponse for the reply.
 */
package app.web

import app.http.HttpClient
import app.https.HttpsClient
import app.log.LogLevel
import app.logging.LoggerHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class HttpPostJson {

    /**
     * Internal so the suspending extension below can await it without blocking a thread.
     */
    internal val deferred : Deferred<String>

    constructor(url: String, jsonObject: JSONObject) {

        deferred = CoroutineScope(Dispatchers.IO).async {
            val level = LogLevel.WARN

            if (url.startsWith("https://")) {
                HttpsClient.postJson(url, jsonObject)
            } else {
                try {
                    HttpClient.postJson(url, jsonObject)
                } catch (x: Exception) {
                    try {
                        val https = url.replace("http://", "https://")
                        LoggerHolder.logger?.log(level, "Http", "$x <<FailOver>> $url -> $https")
                        HttpsClient.postJson(https, jsonObject)
                    } catch (y: Exception) {
                        // Keeps the first http failure attached to the https failure that await
                        // will rethrow.
                        y.addSuppressed(x)
                        throw y
                    }
                }
            }
        }
    }

    /**
     * Blocks the calling thread until the post completes, rethrowing any failure from it.
     */
    fun getResponse(): String {
        return runBlocking {
            deferred.await()
        }
    }
}

/** Suspends until the response arrives. */
suspend fun HttpPostJson.awaitPostResponse(): String = deferred.await()
