// Stand-in for the Play Install Referrer library (com.android.installreferrer:installreferrer, not
// served here). The referrer service lives in the Play Store, so it answers only for an app that
// the Play Store installed, from the app's own package info (an organic install); otherwise the
// service is unavailable.
package com.android.installreferrer.api

import android.content.Context
import android.os.Build
import android.os.RemoteException

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails internal constructor(
    val installReferrer: String?,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
    val installVersion: String?
)

class InstallReferrerClient private constructor(private val context: Context) {
    object InstallReferrerResponse {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
    }

    class Builder internal constructor(private val context: Context) {
        fun build() = InstallReferrerClient(context)
    }

    @Volatile
    var isReady = false
        private set

    fun startConnection(listener: InstallReferrerStateListener) {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= 30) pm.getInstallSourceInfo(context.packageName).installingPackageName
            else pm.getInstallerPackageName(context.packageName)
        }.getOrNull()
        isReady = installer == PLAY_STORE
        listener.onInstallReferrerSetupFinished(
            if (isReady) InstallReferrerResponse.OK else InstallReferrerResponse.SERVICE_UNAVAILABLE)
    }

    fun endConnection() {
        isReady = false
    }

    val installReferrer: ReferrerDetails
        get() {
            if (!isReady) throw RemoteException("Service not connected. Please start a connection before using the service.")
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            return ReferrerDetails("utm_source=google-play&utm_medium=organic", 0L, info.firstInstallTime / 1000, info.versionName)
        }

    companion object {
        private const val PLAY_STORE = "com.android.vending"

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
