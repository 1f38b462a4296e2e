/*
 * Receives the result of the install referrer connection that ReferrerTracker starts and copies
 * the details into that tracker. On an OK response it reads the details, has the tracker parse the
 * referrer string, saves the values to shared preferences under the keys ReferrerTracker's init
 * reads back, sends the parsed parameters to analytics and closes the connection; other response
 * codes are only logged. Every call ends by logging the time elapsed since requestStartNs.
 */
package app.referrer

import android.content.SharedPreferences
import android.os.RemoteException
import app.log.LogLevel
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import app.logging.LoggerHolder
import com.talderix.easysudokupro.core.AnalyticsEvent

internal class InstallReferrerCallback(
    private val tracker: ReferrerTracker,
    private val client: InstallReferrerClient,
    private val preferences: SharedPreferences,
    private val requestStartNs: Long,
) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        tracker.logInfo("init onInstallReferrerSetupFinished responseCode: $responseCode")
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> try {
                val details = client.installReferrer
                // parseReferrer must run before the preferences edit, because referrerUrl and
                // referrerParams are written from the tracker, not from details.
                tracker.parseReferrer(details.installReferrer)
                tracker.referrerClickTimeSeconds = details.referrerClickTimestampSeconds
                tracker.installBeginTimeSeconds = details.installBeginTimestampSeconds
                tracker.installVersion = details.installVersion
                // Keys, including the trailing space in "appInstallTime ", must match those read
                // in ReferrerTracker's init; "local" marks the values as stored so later processes
                // restore them.
                preferences.edit()
                    .putString("referrerUrl", tracker.referrerUrl)
                    .putLong("referrerClickTime", tracker.referrerClickTimeSeconds)
                    .putLong("appInstallTime ", tracker.installBeginTimeSeconds)
                    .putString("installVersion", tracker.installVersion)
                    .putBoolean("local", true)
                    .apply()
                // Dispatched whenever parseReferrer produced a map, even an empty one.
                tracker.referrerParams?.toMap().also { params ->
                    if (params != null) {
                        AnalyticsEvent.dispatch("APP_InstallReferrerData", params)
                        LoggerHolder.logger?.log(LogLevel.DEBUG, "InstallReferrer", "APP_InstallReferrerData$params")
                    }
                }
                tracker.logInfo("init onInstallReferrerSetupFinished${tracker.describe()}")
                // Close the connection to the referrer service
                client.endConnection()
            } catch (e: RemoteException) {
                LoggerHolder.logger?.report(e)
            }
        }
        // Converts nanoseconds to milliseconds, e.g. 250,000,000 ns gives 250 ms.
        tracker.logInfo("init onInstallReferrerSetupFinished ${(System.nanoTime() - requestStartNs) / 1000000}ms")
    }

    override fun onInstallReferrerServiceDisconnected() {
        tracker.logInfo("init onInstallReferrerServiceDisconnected ")
    }
}
