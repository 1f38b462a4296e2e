/*
 * Keeps a persisted log of reward ad results and uses it to choose an interstitial type string.
 * The constructor loads the log from shared preferences as "id:value," pairs into a BoundedCache
 * created with LOG_COUNT_MAX. countUp3 adds one entry and rewrites the whole stored log.
 * getInterstitialType scans the newest entries to apply streak rules, then falls back to a
 * completion-rate tier among config strings A, B and C. The in-memory map is the state these two
 * methods share.
 */
package ads.mediation

import android.content.Context
import app.log.LogLevel
import app.logging.LoggerHolder
import app.prefs.AbstractSharedPref
import app.holder.ConfigKey
import app.cache.BoundedCache

internal class MaioRatioDelivery(
    context: Context,
    url: String?,
    zoneBlackList: String?,
    user: String?,
    pass: String?,
    defaultZones: Array<MaioZone>
) : ZoneWaterfall(
    context,
    url,
    zoneBlackList,
    user,
    pass,
    "Maio",
    defaultZones
) {

    /**
     * The application context is held, not the context passed in, and is used for every save.
     */
    private val appContext: Context

    /**
     * Keys are entry ids and values are the encoded results described in countUp3; the checks in
     * getInterstitialType depend on iteration order.
     */
    private val completedLog: MutableMap<Int, Int>

    private fun logInfo(msg: String) {
        LoggerHolder.logger?.log(LogLevel.INFO, LOG_TAG, msg)
    }

    private class RatioDeliverySharedPrefs : AbstractSharedPref(SHARED_PREF_NAME) {
        companion object {
            val instance: RatioDeliverySharedPrefs =
                RatioDeliverySharedPrefs()
        }
    }

    /**
     * Calls with isReward false leave the log and stored string unchanged.
     */
    fun countUp3(isReward: Boolean, adType: RewardType, isCompleted: Boolean) {
        if (!isReward) {
            logInfo("countUp() valid: false => does NOT update log")
            return
        }
        // id ends as the last key met while iterating, or 0 on an empty log, so the first entry
        // gets id 1 and {1:1, 2:-2} gets a new key 3.
        var id = 0
        for ((key) in completedLog) {
            id = key
        }
        // Odd value means not skippable, even means skippable; a positive sign means completed.
        // Not skippable is always 1 and counts as completed.
        val completionValue = when (adType) {
            RewardType.REWARD_NOT_SKIPPABLE -> 1
            RewardType.INTERSTITIAL_SKIPPABLE, RewardType.REWARDED_INTERSTITIAL -> if (isCompleted) {
                2
            } else {
                -2
            }
        }
        completedLog[id + 1] = completionValue
        // The whole log is rewritten each time, for example "1:1,2:-2,3:2,", and the trailing
        // comma is stripped again when the log is loaded.
        val builder = java.lang.StringBuilder()
        for ((key, value1) in completedLog) {
            builder.append(key)
            builder.append(":")
            builder.append(value1)
            builder.append(",")
        }
        val newLogContent = builder.toString()
        RatioDeliverySharedPrefs.instance
            .saveString(appContext, KEY_LOG_COMPLETED, newLogContent)
        logInfo("countUp() save log: $newLogContent")
    }

    fun getInterstitialType(): String {
        val buffer = StringBuilder("getInterstitialTypeRatio() log: ")
        // A config value below 4 is raised to 4, so at least the four newest entries are
        // evaluated.
        val logCount = getInt(mSetLogCount)
        val effectiveCount = if (logCount < LOG_COUNT_MIN) {
            LOG_COUNT_MIN
        } else {
            logCount
        }
        // Number of oldest entries that are only logged. For example, 7 entries with a count of 4
        // skip the first 3. A negative value means every entry is evaluated.
        val slipCount = completedLog.size - effectiveCount
        var position = 0
        var numOfNotCompleted = 0
        var numOfSkippable = 0
        var numOfNotSkippable = 0
        var consecutiveNotSkippable = 0

        val it: Iterator<Map.Entry<Int, Int>> =
            completedLog.entries.iterator()
        var id: Int
        var value: Int
        var wasSkippable = false
        var wasCompleted = false
        while (it.hasNext()) {
            val entry = it.next()
            id = entry.key
            value = entry.value
            position += 1
            // entries older than the last effectiveCount ones are only logged
            if (position <= slipCount) {
                buffer.append("(")
                buffer.append(id)
                buffer.append(":")
                buffer.append(value)
                buffer.append("),")
                continue
            }
            // Kotlin's -2 % 2 is 0, so both 2 and -2 count as skippable and 1 does not.
            wasSkippable = value % 2 == 0

            wasCompleted = value > 0

            // Both streak counters reset on a break, so after the loop they hold the length of the
            // run that ends at the newest entry.
            consecutiveNotSkippable =
                if (wasSkippable) 0 else consecutiveNotSkippable + 1

            numOfNotCompleted =
                if (wasCompleted) 0 else numOfNotCompleted + 1

            // numOfNotSkippable counts every skippable entry and numOfSkippable only the completed
            // ones, so the later rate is completed skippable over all skippable.
            if (wasSkippable) {
                if (wasCompleted) {
                    numOfSkippable++
                }
                numOfNotSkippable++
            }

            buffer.append(id)
            buffer.append(":")
            buffer.append(value)
            buffer.append(",")
        }

        val buf = buffer.toString()
        logInfo(buf)

        // These flags come from the newest evaluated entry. With an empty log both stay false, the
        // else branch finds no streak, and the rate defaults to 1.0, which selects type A.
        if (wasCompleted) {
            if (wasSkippable) {
                // When the newest entry is skippable and completed, this returns "1:0" if
                // IS_REV_CPCV is true and "0:1" otherwise.
                if (getBoolean(mReverseCpcvConfig)) {
                    logInfo(
                        "getInterstitialTypeRatio() last skippable & completed: true " +
                                "=> set not skippable (1:0) [REVERSE_CPCV]"
                    )
                    return "1:0"
                }
                logInfo(
                    "getInterstitialTypeRatio() last skippable & completed: true " +
                            "=> set skippable (0:1)"
                )
                return "0:1"
            }

            var settingNotSkipCount =
                getInt(mNotSkippableStreakThreshold)
            if (settingNotSkipCount < NOT_SKIP_CONSECUTIVE_MIN) {
                settingNotSkipCount = NOT_SKIP_CONSECUTIVE_MIN
            }

            // Example: newest entries 2, 1, 1 with the threshold at 2 give a streak of 2, so this
            // returns "0:1".
            if (consecutiveNotSkippable >= settingNotSkipCount) {
                logInfo(
                    "getInterstitialTypeRatio() NotSkippable " +
                            consecutiveNotSkippable + " times in a row => set skippable (0:1)"
                )
                return "0:1"
            }

            logInfo(
                "getInterstitialTypeRatio() NotSkippable " +
                        consecutiveNotSkippable + " times in a row ( < config:" + settingNotSkipCount + " ) => through"
            )

        } else {
            // Reached when the newest entry's value is not positive; two such entries in a row,
            // such as -2, -2, return "1:0".
            if (numOfNotCompleted >= NOT_COMPLETE_CONSECUTIVE_MIN) {
                logInfo(
                    "getInterstitialTypeRatio() NotCompleted twice in a row " +
                            "=> set NotSkippable (1:0)"
                )
                return "1:0"
            }
        }
        // The rate is 1.0 when there are fewer entries than the evaluated count or no skippable
        // entries. Example: 2, -2, 2, 1 gives 2 over 3, about 0.67, which is not below 0.5, so
        // type A is chosen.
        val completionRate =
            if (slipCount < 0 || numOfNotSkippable < 1) 1.0f
            else numOfSkippable / numOfNotSkippable.toFloat()
        logInfo(
            "getInterstitialTypeRatio() completionRate:" + numOfSkippable
                    + "/" + numOfNotSkippable + " = " + completionRate
        )
        // With the default thresholds, a rate below 0.2 gives C ("2:2"), below 0.5 gives B
        // ("1:2"), and anything else gives A ("0:2").
        return when {
            completionRate < getFloat(mThresholdBC) -> {
                getString(mInterstitialC)
            }
            completionRate < getFloat(mThresholdAB) -> {
                getString(mInterstitialB)
            }
            else -> {
                getString(mInterstitialA)
            }
        }
    }

    companion object {
        private const val NOT_COMPLETE_CONSECUTIVE_MIN = 2
        private const val NOT_SKIP_CONSECUTIVE_MIN = 2
        private const val LOG_COUNT_MIN = 4
        private const val LOG_COUNT_MAX = 20
        private const val SHARED_PREF_NAME = "MaioRatioDeliverySharedPrefs"
        private const val KEY_LOG_COMPLETED = "CompletedLog"
        private val mSetLogCount =
            ConfigKey("IS_LogCount", 4)
        private val mThresholdAB =
            ConfigKey("IS_TH_AB", 0.5f)
        private val mThresholdBC =
            ConfigKey("IS_TH_BC", 0.2f)
        private val mInterstitialA =
            ConfigKey("IS_Type_A", "0:2")
        private val mInterstitialB =
            ConfigKey("IS_Type_B", "1:2")
        private val mInterstitialC =
            ConfigKey("IS_Type_C", "2:2")
        private val mReverseCpcvConfig =
            ConfigKey("IS_REV_CPCV",false)
        private val mNotSkippableStreakThreshold =
            ConfigKey("IS_NotSkip_CC", NOT_SKIP_CONSECUTIVE_MIN)
        private const val LOG_TAG = "MaioRatioDelivery"
    }

    init {
        appContext = context.applicationContext
        completedLog = BoundedCache<Int, Int>(LOG_COUNT_MAX)
        try {
            val string =
                RatioDeliverySharedPrefs.instance
                    .loadString(appContext, KEY_LOG_COMPLETED, null)
            logInfo("init load completedLog: $string")
            if (string != null) {
                // Trims, strips one leading and one trailing comma, and splits on commas, skipping
                // empty pieces, so "1:1,2:-2," becomes {1=1, 2=-2}.
                string.trim().removePrefix(",").removeSuffix(",").split(",")
                    .forEach { entry ->
                        if (entry.isNotEmpty()) {
                            val pair0 = entry.split(":")
                            val uid = pair0[0].toInt()
                            val value = pair0[1].toInt()
                            completedLog[uid] = value
                        }
                    }
            }
        } catch (e: Exception) {
            // Any bad piece, such as a non-number or a missing colon, empties the whole log rather
            // than keeping part of it, and the exception is reported.
            completedLog.clear()
            LoggerHolder.logger?.report(e)
        }
        logInfo("completedLog: $completedLog")
    }
}
