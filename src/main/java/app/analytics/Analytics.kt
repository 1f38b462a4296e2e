/*
 * Looks up FirebaseAnalytics on every call from the context AppLogger holds. Until that context
 * exists, events are dropped.
 */
package app.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.talderix.firebase.AppLogger

/**
 * The app's analytics events, sent to Firebase Analytics through the context AppLogger was given.
 */
object Analytics {
    private var enabled = false

    private fun firebase(): FirebaseAnalytics? =
        AppLogger.appInfo?.getContext()?.let { FirebaseAnalytics.getInstance(it) }

    /**
     * The flag is kept even when Firebase can't be reached yet, so isReady turns true once the
     * context appears.
     */
    fun setCollectionEnabled(enabled: Boolean) {
        this.enabled = enabled
        firebase()?.setAnalyticsCollectionEnabled(enabled)
    }

    fun isReady(): Boolean = enabled && firebase() != null

    fun logEvent(name: String?, params: Map<String, String>?) {
        val bundle = Bundle()
        params?.forEach { (k, v) -> bundle.putString(k, v) }
        // A null name drops the event after the bundle has already been built.
        firebase()?.logEvent(name ?: return, bundle)
    }

    fun logException(name: String?, message: String?, throwable: Throwable?, params: Map<String, String>?) {
        // A null name or message becomes an empty string, and a null throwable is sent as the text
        // "null". These three keys override same-named keys in params.
        logEvent("app_exception", (params ?: emptyMap()) + mapOf(
            "name" to (name ?: ""), "message" to (message ?: ""), "throwable" to throwable.toString()))
    }
}
