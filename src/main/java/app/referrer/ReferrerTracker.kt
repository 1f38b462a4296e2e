/*
 * Process-wide holder of install referrer data. On first creation it restores values saved earlier
 * in the "MyInstallReferrer" preferences and, when no referrer URL is known, starts an
 * InstallReferrerClient connection whose InstallReferrerCallback fills the same fields later.
 * parseReferrer turns the referrer string into key-value pairs, and describe and logInfo format
 * and log the current state. Fields stay null or 0 until either source sets them.
 */
package app.referrer

import android.content.Context
import app.log.LogLevel
import com.android.installreferrer.api.InstallReferrerClient
import app.logging.LoggerHolder
import app.util.DateFormatter
import java.util.regex.Pattern

/**
 * Private constructor; instances come only from getInstance.
 */
class ReferrerTracker private constructor(context: Context) {
    var referrerUrl: String? = null
        private set

    var installBeginTimeSeconds = 0L

    var referrerClickTimeSeconds = 0L

    var referrerParams: Map<String, String>? = null
        private set

    var installVersion: String? = null

    init {
        val preferences = context.getSharedPreferences("MyInstallReferrer", Context.MODE_PRIVATE)
        if (preferences.getBoolean("local", false)) {
            parseReferrer(preferences.getString("referrerUrl", null))
            referrerClickTimeSeconds = preferences.getLong("referrerClickTime", 0L)
            installBeginTimeSeconds = preferences.getLong("appInstallTime ", 0L)
            installVersion = preferences.getString("installVersion", null)
            logInfo("init local${describe()}")
        }
        // Also true when the stored referrer was null, so the service is queried again in each new
        // process until a non-null URL is stored.
        if (referrerUrl == null) {
            try {
                val requestStartNs = System.nanoTime()
                val client = InstallReferrerClient.newBuilder(context).build()
                client.startConnection(
                    InstallReferrerCallback(
                        this,
                        client,
                        preferences,
                        requestStartNs
                    )
                )
            } catch (e: Exception) {
                // Failures to build or start the client are reported and not rethrown, leaving the
                // fields as restored.
                LoggerHolder.logger?.report(e)
            }
        }
    }

    fun describe(): String {
        // Times are held in seconds and multiplied by 1000 for DateFormatter, e.g. 1,500,000,000 s
        // becomes 1,500,000,000,000 ms.
        return " {referrerUrl:" + referrerUrl + ", appInstallTime:" + installBeginTimeSeconds +
                '(' + DateFormatter.format(installBeginTimeSeconds * 1000) + ".UTC), referrerClickTime:" +
                referrerClickTimeSeconds + '(' + DateFormatter.format(referrerClickTimeSeconds * 1000) +
                ".UTC), installVersion:" + installVersion + " }"
    }

    fun logInfo(message: String) {
        val logPriority = LogLevel.INFO
        LoggerHolder.logger?.log(logPriority, "InstallReferrer", message)
    }

    /**
     * Always leaves referrerParams as a non-null map, empty when referrer is null or holds no
     * pair. The greedy pattern drops everything up to the last "&referrer=", then each
     * "&"-separated item is split on "="; e.g. "a=1&referrer=utm_source=x&utm_medium=y" yields
     * {utm_source=x, utm_medium=y}. Items without "=" are skipped, "k=a=b" keeps only "a", and a
     * repeated key keeps its last value.
     */
    fun parseReferrer(referrer: String?) {
        referrerUrl = referrer
        val map = mutableMapOf<String, String>()
        val value =
            referrer?.let { Pattern.compile(".*&referrer=").matcher(it).replaceAll("") }
                ?.split("&")?.toTypedArray()
        if (value != null) {
            for (item in value) {
                val split: Array<String> = item.split("=").toTypedArray()
                if (split.size > 1) {
                    map[split[0]] = split[1]
                }
            }
        }
        referrerParams = map
        // The known UTM keys currently need no handling
        for ((key, value) in map) {
            when (key) {
                "utm_source" -> {}
                "utm_medium" -> {}
                "utm_term" -> Unit
                "utm_content" -> {}
                "utm_campaign" -> {}
                else -> Unit
            }
        }
    }

    companion object {
        @Volatile
        private var instance: ReferrerTracker? = null

        /**
         * Double-checked locking on the volatile instance; only the context passed by the first
         * call is used.
         */
        fun getInstance(context: Context): ReferrerTracker {
            return instance
                ?: synchronized(this) { instance ?: ReferrerTracker(context).also { instance = it } }
        }
    }
}
