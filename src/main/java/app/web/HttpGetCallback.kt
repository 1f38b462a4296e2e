/*
 * Fetches a url on the IO dispatcher at construction and hands the body to the callback, which
 * runs on that background thread.
 */
package app.web

import app.log.LogLevel
import app.logging.LoggerHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HttpGetCallback(url: String, callback: (String?) -> Unit) {
    private val job : Job = CoroutineScope(Dispatchers.IO).launch {
        var s : String? = null

        try {
            s = getString(url)

        } catch (x : Exception) {
            LoggerHolder.logger?.log(LogLevel.ERROR, "HttpGetCallback", x.toString())
            LoggerHolder.logger?.report(x)
        }
        // Runs even when the fetch failed, passing null after the error was logged and reported.
        callback(s)
    }
}
