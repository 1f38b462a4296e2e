package com.talderix

import com.talderix.firebase.AppLogger
import com.talderix.firebase.FirebaseIdService

/**
 * A report that carries the device's messaging token, so the developer can tell which device sent
 * it: value is prefix + body + suffix.
 */
class FirebaseToken @JvmOverloads constructor(prefix: String, body: String? = null, suffix: String? = null) :
    Exception(prefix + (body ?: "") + (suffix ?: "")) {

    val value: String = prefix + (body ?: "") + (suffix ?: "")

    companion object {
        /** The stored messaging token, or null before one arrived. */
        @JvmStatic
        fun current(): String? =
            AppLogger.appInfo?.getContext()?.let { FirebaseIdService.getStoredToken(it) }

        /** The text with the app version and the token, e.g. "text 1103 token". */
        @JvmStatic
        fun withCode(text: String, version: Int): String = "$text $version ${current()}"
    }
}
