/*
 * Each request opens a connection with 15-second connect and read timeouts, then read checks the
 * status, passes the body stream to a parser and disconnects even when the check or parser throws.
 * The companion Default is itself a client, so calls like HttpClient.getString(url) need no
 * instance.
 */
package app.http

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking requests over HttpURLConnection; HttpsClient is the same for https addresses.
 * A status other than 2xx throws IOException.
 */
open class HttpClient {
    companion object Default : HttpClient()

    private fun open(url: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout = 15000
        return c
    }

    private fun <T> read(c: HttpURLConnection, body: (java.io.InputStream) -> T): T {
        try {
            // Reading responseCode sends the request and waits for the reply, so a failing status
            // throws before any body is read.
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode} ${c.url}")
            return c.inputStream.use(body)
        } finally {
            c.disconnect()
        }
    }

    fun getString(url: String): String = read(open(url)) { it.reader().readText() }

    fun getStringWithAuth(url: String, username: String, password: String): String {
        val c = open(url)
        // NO_WRAP keeps the encoding free of line breaks, which a header value can't hold;
        // "user:pass" becomes "Basic dXNlcjpwYXNz".
        val credentials = Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)
        c.setRequestProperty("Authorization", "Basic $credentials")
        return read(c) { it.reader().readText() }
    }

    /**
     * decodeStream gives null for data it can't decode, which the elvis turns into an IOException.
     */
    fun getBitmap(url: String): Bitmap =
        read(open(url)) { BitmapFactory.decodeStream(it) } ?: throw IOException("not an image: $url")

    fun postJson(url: String, json: JSONObject): String {
        val c = open(url)
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        // The body must be written before read asks for responseCode, since that call sends the
        // request.
        c.outputStream.use { it.write(json.toString().toByteArray()) }
        return read(c) { it.reader().readText() }
    }
}
