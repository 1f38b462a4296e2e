package app.settings2

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The app's remote settings, read from Firebase Remote Config.
 */
object RemoteConfig {
    /** Comma-separated device tokens allowed to send developer log lines with feedback. */
    const val logStoreToken = "logStoreToken"

    val reader = Reader()

    class Reader {
        fun read(key: String): String = FirebaseRemoteConfig.getInstance().getString(key)
    }
}
