/*
 * Decides whether ads may be played, from two timestamps kept in shared preferences (last valid
 * and last invalid) and three config keys. The constructor reads both timestamps once, sets
 * mPlayable and mTrial, sends an analytics event when either was ever stored, and clears
 * timestamps that lie in the future. isPlayable combines those cached flags with the MPC flag on
 * each read. markValid and markInvalid only store the current time, so new marks do not change the
 * instance that getInstance already holds.
 */
package ads.mediation

import android.content.Context
import app.log.LogLevel
import app.logging.LoggerHolder
import app.prefs.AbstractSharedPref
import app.holder.BaseZoneFetcher
import app.holder.ConfigKey
import app.util.DateFormatter

internal class MaioPlayable(
    context: Context,
    private val config: AdnConfig
) : BaseZoneFetcher(
    context, "${config.sdkVersion}${config.gameId}_mpa.txt",
    config.countryCode, config.gameId
) {

    private var mPlayable = true
    private var mTrial = false

    init {
        val now = System.currentTimeMillis()
        val prefs =
            PlayableSharedPrefs.instance
        val lastValid =
            prefs.loadLong(context, PREF_VALID_TIME, NULL_TIME)
        val lastInvalid =
            prefs.loadLong(context, PREF_INVALID_TIME, NULL_TIME)
        // Worked numbers: MPD 1 gives a limit of 86,400,000 ms, so a fresh install (both times 0)
        // is playable. An invalid time stored with no valid time makes the difference the whole
        // timestamp, which turns playable off. MPT 3 gives 259,200,000 ms, so trial is true when
        // no invalid time was stored.
        val settingDays =
            getInt(mDisableDays)
        val settingTrialDays =
            getInt(mTrialDays)

        // playable while the last invalid time lies less than DisableDays after the last valid time
        mPlayable = (lastInvalid - lastValid < settingDays * 24 * 60 * 60 * 1000L)
        // trial once more than TrialDays have passed since the last invalid time
        mTrial = (now - lastInvalid > settingTrialDays * 24 * 60 * 60 * 1000L)

        logInfo(
            "init " +
                    "(" +
                    "jpLocale:" + config.debugMode +
                    "|" +
                    "timePlayable:" + mPlayable +
                    "|" +
                    "trial:" + mTrial +
                    ") " +
                    "[" +
                    "valid: " + DateFormatter.format(lastValid) +
                    " " +
                    "invalid: " + DateFormatter.format(lastInvalid) +
                    " " +
                    "now: " + DateFormatter.format(now) +
                    "] " +
                    "config(" +
                    "setDisableDays:" + settingDays +
                    " setTrialDays:" + settingTrialDays +
                    ")"
        )

        // NULL_TIME (0) is the default passed to loadLong, so the event is skipped when neither
        // time has ever been stored.
        if (lastValid > NULL_TIME || lastInvalid > NULL_TIME) {
            // The last key is built from mPlayable, giving "PlayableTrueCountry" or
            // "PlayableFalseCountry".
            AdEventType.ADS_Setting_MaioPlayable.sendEvent(mapOf(
                "LocaleJP" to config.debugMode.toString(),
                "Country" to config.packageName,
                "Playable" to mPlayable.toString(),
                "Playable${mPlayable.toString().replaceFirstChar { it.uppercase() }}Country" to
                        config.packageName
            ))
        } else {
            logDebug("AnalyzeAds.ADS_Setting_MaioPlayable not called.")
        }
        // A stored time later than now clears both stored times (unless debugMode is set) and
        // forces mPlayable true for this instance, while mTrial keeps the value computed above.
        if (lastValid > now || lastInvalid > now){
            if (!config.debugMode) {
                prefs.saveLong(context, PREF_VALID_TIME, NULL_TIME)
                prefs.saveLong(context, PREF_INVALID_TIME, NULL_TIME)
            }
            logInfo("resetTimes set playable true.")
            mPlayable = true
        }
    }

    /**
     * Returns true when debugMode is set. Otherwise it is true if the stored times allowed play,
     * trial is on, or MPC is false, so with MPC at its default of false it is always true.
     */
    val isPlayable: Boolean get() {
        val setPlayable =
            getBoolean(mPlayableCheck)
        val result: Boolean =
            if (config.debugMode) {
                true
            } else {
                mPlayable || mTrial || !setPlayable
            }
        logDebug(
            "maioPlayableCheck:" + setPlayable + " " +
                    "(" +
                    "jpLocale:" + config.debugMode +
                    "||" +
                    "playable:" + mPlayable +
                    "||" +
                    "trial:" + mTrial +
                    ")" +
                    " -> " +
                    "playable:" + result
        )
        return result
    }

    /**
     * The stored time is only read by the constructor, so it affects instances created later;
     * skipped when debugMode is set.
     */
    fun markInvalid(context: Context) {
        if (config.debugMode) return
        PlayableSharedPrefs.instance
            .saveLong(context, PREF_INVALID_TIME, System.currentTimeMillis())
    }

    fun markValid(context: Context) {
        if (config.debugMode) return
        PlayableSharedPrefs.instance
            .saveLong(context, PREF_VALID_TIME, System.currentTimeMillis())
    }

    private fun logInfo(msg: String) { log(LogLevel.INFO, msg) }

    fun logDebug(msg: String) { log(LogLevel.DEBUG, msg) }

    /**
     * Messages are dropped while LoggerHolder.logger is null.
     */
    private fun log(pri: LogLevel, msg: String) {
        LoggerHolder.logger?.log(pri, LOG_TAG, msg)
    }

    private class PlayableSharedPrefs
        : AbstractSharedPref(SHARED_PREF_NAME) {

        companion object {
            val instance: PlayableSharedPrefs =
                PlayableSharedPrefs()
        }
    }

    companion object {

        private const val SHARED_PREF_NAME = "MaioPlayableSharedPrefs"

        private const val PREF_VALID_TIME = "ValidTime"
        private const val PREF_INVALID_TIME = "InvalidTime"

        private const val NULL_TIME = 0L

        private const val LOG_TAG = "MaioPlayable"

        /**
         * Defaults are MPC false, MPD 1 day and MPT 3 days; the constructor turns the day counts
         * into milliseconds.
         */
        internal val mPlayableCheck = ConfigKey("MPC", false)
        internal val mDisableDays = ConfigKey("MPD", 1)
        internal val mTrialDays = ConfigKey("MPT", 3)

        @Volatile internal var instance: MaioPlayable? = null

        /**
         * Double-checked locking on the companion: the volatile read avoids taking the lock once
         * an instance exists, and the context and config passed to later calls are ignored.
         */
        fun getInstance(context: Context, config: AdnConfig) =
            instance
                ?: synchronized(this) {
                        instance
                            ?: MaioPlayable(context, config)
                                .also { instance = it }
                }

    }
}
