// Stand-in for Firebase Crashlytics (not served here): keeps the log lines and exceptions of this
// process, and echoes them to logcat, only while collection is enabled.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    var collectionEnabled = false
        private set
    var userId: String? = null
        private set
    val logs = ArrayList<String>()
    val exceptions = ArrayList<Throwable>()

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setUserId(id: String) {
        userId = id
    }

    @Synchronized
    fun log(message: String) {
        if (!collectionEnabled) return
        logs.add(message)
        Log.i("Crashlytics", message)
    }

    @Synchronized
    fun recordException(t: Throwable) {
        if (!collectionEnabled) return
        exceptions.add(t)
        Log.w("Crashlytics", t)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
