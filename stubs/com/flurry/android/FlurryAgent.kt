// Stand-in for the Flurry analytics SDK (not served here): no session is started, so the app
// keeps its Flurry events queued.
package com.flurry.android

import android.util.Log

object FlurryAgent {
    private var sessionActive = false

    @JvmStatic
    fun isSessionActive(): Boolean = sessionActive

    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>) {
        Log.i("Flurry", "$name $params")
    }
}
