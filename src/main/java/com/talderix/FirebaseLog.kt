package com.talderix

import android.os.Build

/**
 * A reported event that is not an error: a message with an optional detail.
 */
open class FirebaseLog @JvmOverloads constructor(message: String, detail: String? = null) :
    Exception(if (detail == null) message else "$message $detail") {

    companion object {
        /** Device and OS line for reports. */
        @JvmStatic
        fun deviceInfo(): String =
            "${Build.MANUFACTURER} ${Build.MODEL} API${Build.VERSION.SDK_INT} ${Build.FINGERPRINT}"
    }
}
