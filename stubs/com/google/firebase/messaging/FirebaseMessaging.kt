// Stand-in for Firebase Cloud Messaging (not served here): holds the auto-init switch; no server
// hands out tokens, so FirebaseMessagingService.onNewToken is never called by it.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    private var isAutoInitEnabled = false

    fun setAutoInitEnabled(enabled: Boolean) {
        isAutoInitEnabled = enabled
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
