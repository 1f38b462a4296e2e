// Stand-in for the Flurry analytics SDK (not served here): the app starts no Flurry session, so
// none is active and the app keeps its Flurry events queued.
package com.flurry.android

import android.util.Log

object FlurryAgent {
    @JvmStatic
    fun isSessionActive(): Boolean = false

    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>) {
        Log.i("Flurry", "$name $params")
    }
}
