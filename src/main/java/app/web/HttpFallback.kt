package app.web

import android.graphics.Bitmap
import app.http.HttpClient
import app.https.HttpsClient
import app.log.LogLevel
import app.logging.LoggerHolder
import java.io.IOException

// Each call retries with the other scheme (https <-> http) when the first attempt fails.
fun getString(url: String) : String {
    return if (url.startsWith("https://")) {
        try {
            HttpsClient.getString(url)

        } catch (x: Exception) {
            try {
                val http = url.replace("https://", "http://")
                logWarning("$x <<Fallback>> $url -> $http")
                HttpClient.getString(http)
            } catch (y: Exception) {
                y.addSuppressed(x)
                throw y
            }
        }
    } else {
        try {
            HttpClient.getString(url)

        } catch (x: Exception) {
            try {
                val https = url.replace("http://", "https://")
                logWarning("$x <<FailOver>> $url -> $https")
                HttpsClient.getString(https)
            } catch (y: Exception) {
                y.addSuppressed(x)
                throw y
            }
        }
    }
}

fun getStringWithAuth(url: String, username: String, password: String) : String {
    return if (url.startsWith("https://")) {
        try {
            HttpsClient.getStringWithAuth(url, username, password)

        } catch (x: Exception) {
            try {
                val http = url.replace("https://", "http://")
                logWarning("$x <<Fallback>> $url -> $http")
                HttpClient.getStringWithAuth(http, username, password)
            } catch (y: Exception) {
                y.addSuppressed(x)
                throw y
            }
        }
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

@Throws(IOException::class)
fun getBitmap(url: String) : Bitmap {
    return if (url.startsWith("https://")) {
        try {
            HttpsClient.getBitmap(url)

        } catch (x: Exception) {
            try {
                val http = url.replace("https://", "http://")
                logWarning("$x <<Fallback>> $url -> $http")
                HttpClient.getBitmap(http)
            } catch (y: Exception) {
                y.addSuppressed(x)
                throw y
            }
        }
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

private fun logWarning(message: String) {
    LoggerHolder.logger?.log(LogLevel.WARN, "Http", message)
}
