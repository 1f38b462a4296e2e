// Stand-in for Firebase Analytics (not served here): keeps the events logged while collection is
// enabled, and echoes them to logcat.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    private var collectionEnabled = false
    val events = ArrayList<Pair<String, Bundle>>()

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    @Synchronized
    fun logEvent(name: String, params: Bundle?) {
        if (!collectionEnabled) return
        events.add(name to (params ?: Bundle()))
        Log.i("Analytics", "$name $params")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
