package app.analytics

import android.content.Context

/**
 * Supplies AppLogger with the app context and the extra "InfoAppend" line of a report.
 */
interface TokenSource {
    fun getContext(): Context?

    @Throws(InterruptedException::class)
    fun fetchToken(): String
}
