// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here): no
// server to fetch from, so each key answers with the default set for it, or "" when none is.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()

    fun setDefaults(values: Map<String, Any>) {
        values.forEach { (k, v) -> defaults[k] = v.toString() }
    }

    fun getString(key: String): String = defaults[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
