/*
 * Keeps a per-install log of ad outcomes. The log is restored from SharedPreferences when the
 * singleton is first built and rewritten after each countUp. It maps a running ad count to an
 * outcome code and is stored as text like "3:2,4:-2,". Callers obtain it through getInstance, so
 * they all share one cache.
 */
package ads.mediation

import android.content.Context
import app.holder.ConfigKey
import app.log.LogLevel
import app.logging.LoggerHolder
import app.prefs.AbstractSharedPref
import app.cache.BoundedCache

class CompletedLogTracker private constructor(context: Context) {
    val appContext: Context = context.applicationContext

    /**
     * Keys are ad counts and values are outcome codes: 2 or -2 for completed or not, and 1 for a
     * non-skippable reward.
     */
    val completedLog = BoundedCache<Int, Int>(20)
    private val completedLogKey = "CompletedLog"

    init {
        try {
            val completedLogText = SharedPrefs.instance.loadString(
                appContext,
                completedLogKey,
                null
            )
            log("init load completedLog: $completedLogText")

            if (completedLogText != null) {

                // Stray leading and trailing commas are trimmed before splitting, so a saved
                // "3:2,4:-2," parses to entries 3→2 and 4→-2; empty pieces are skipped.
                completedLogText
                    .trim()
                    .removePrefix(",")
                    .removeSuffix(",")
                    .split(",").forEach { splitText ->
                        if (splitText.isNotEmpty()) {
                            splitText.split(":").let { splitText2 ->
                                completedLog[
                                    splitText2[0].toInt()
                                ] = splitText2[1].toInt()
                            }
                        }
                    }
            }
        } catch (e: Exception) {
            // Any malformed entry, such as a piece with no colon or a non-number, drops everything
            // parsed so far, and the log starts empty.
            completedLog.clear()

            LoggerHolder.logger?.report(e)
        }

        log("completedLog: $completedLog")
    }

    fun countUp(
        rewardType: RewardType,
        completed: Boolean
    ) {
        // The next count follows the last key in iteration order
        var lastAdCount = 0
        // Walks every key to find the last one: with stored keys 3 and 4 the new count is 5, and
        // with an empty log it is 1.
        for (adCount in completedLog.keys) {
            lastAdCount = adCount
        }
        val newAdCount = lastAdCount + 1

        when (rewardType) {
            RewardType.INTERSTITIAL_SKIPPABLE ->
                completedLog[newAdCount] = if (completed) 2 else -2
            RewardType.REWARDED_INTERSTITIAL ->
                completedLog[newAdCount] = if (completed) 2 else -2
            RewardType.REWARD_NOT_SKIPPABLE ->
                completedLog[newAdCount] = 1
        }

        // The whole log is reserialised and overwrites the saved text, so storage matches the
        // in-memory cache after each call.
        val mapToString = buildString {
            completedLog.forEach { (adCount, reward) ->
                append("$adCount:$reward,")
            }
        }

        SharedPrefs.instance.saveString(
            appContext,
            completedLogKey,
            mapToString
        )

        log("countUp() save log: $mapToString")
    }

    companion object {
        val logCountKey = ConfigKey<Int>("IS_LogCount", 4)
        val thresholdABKey = ConfigKey<Float>("IS_TH_AB", 0.5f)
        val thresholdBCKey = ConfigKey<Float>("IS_TH_BC", 0.2f)

        val typeAKey = ConfigKey<String>("IS_Type_A", "0:2")
        val typeBKey = ConfigKey<String>("IS_Type_B", "1:2")
        val typeCKey = ConfigKey<String>("IS_Type_C", "2:2")

        val reverseCpcvKey = ConfigKey<Boolean>("IS_REV_CPCV", false)
        val notSkipCcKey = ConfigKey<Int>("IS_NotSkip_CC", 2)


        // Singleton ---
        @Volatile
        private var instance: CompletedLogTracker? = null

        /**
         * Double-checked locking on the companion with a volatile field; the context from the
         * first call fixes the application context used from then on.
         */
        fun getInstance(
            context: Context
        ): CompletedLogTracker {
            return instance
                ?: synchronized(this) {
                instance
                    ?: CompletedLogTracker(context).also {
                    instance = it
                }
            }
        }
    }

    // SharedPrefs ------
    class SharedPrefs : AbstractSharedPref("AdMobRisDeliverySharedPrefs") {
        companion object {
            val instance = SharedPrefs()
        }
    }

    fun log(
        text: String
    ) {
        LoggerHolder.logger?.log(LogLevel.INFO, "AdMobRisDelivery", text)
    }
}
