/*
 * Fetches a string, an authenticated string or a bitmap, calling the https client directly for
 * https urls and otherwise trying the plain http client first. When the http attempt throws, each
 * function rewrites the scheme, logs a warning and retries once over https.
 */
package app.web

import android.graphics.Bitmap
import app.http.HttpClient
import app.https.HttpsClient
import app.log.LogLevel
import app.logging.LoggerHolder
import java.io.IOException

// An http call that fails is retried over https; an https call is never retried over plain http.
fun getString(url: String) : String {
    return if (url.startsWith("https://")) {
        HttpsClient.getString(url)
    } else {
        try {
            HttpClient.getString(url)

        } catch (x: Exception) {
            try {
                val https = url.replace("http://", "https://")
                logWarning("$x <<FailOver>> $url -> $https")
                HttpsClient.getString(https)
            } catch (y: Exception) {
                // The caller sees the https failure, with the first http failure attached as
                // suppressed.
                y.addSuppressed(x)
                throw y
            }
        }
    }
}

fun getStringWithAuth(url: String, username: String, password: String) : String {
    return if (url.startsWith("https://")) {
        HttpsClient.getStringWithAuth(url, username, password)
    } else {
        try {
            HttpClient.getStringWithAuth(url, username, password)

        } catch (x: Exception) {
            try {
                val https = url.replace("http://", "https://")
                logWarning("$x <<FailOver>> $url -> $https")
                HttpsClient.getStringWithAuth(https, username, password)
            } catch (y: Exception) {
                y.addSuppressed(x)
                throw y
            }
        }
    }
}

/**
 * IOException is declared for Java callers; any Exception from either client can still propagate.
 */
@Throws(IOException::class)
fun getBitmap(url: String) : Bitmap {
    return if (url.startsWith("https://")) {
        HttpsClient.getBitmap(url)
    } else {
        try {
            HttpClient.getBitmap(url)

        } catch (x: Exception) {
            try {
                val https = url.replace("http://", "https://")
                logWarning("$x <<FailOver>> $url -> $https")
                HttpsClient.getBitmap(https)
            } catch (y: Exception) {
                y.addSuppressed(x)
                throw y
            }
        }
    }
}

/**
 * All fallbacks log at WARN under the Http tag; nothing is logged when no logger is set.
 */
private fun logWarning(message: String) {
    LoggerHolder.logger?.log(LogLevel.WARN, "Http", message)
}
