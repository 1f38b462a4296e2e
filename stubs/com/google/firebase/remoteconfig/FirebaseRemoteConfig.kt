// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here): no
// server to fetch from and no defaults set by the app, so each key answers the SDK's default for a
// string, "".
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    fun getString(key: String): String = ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
