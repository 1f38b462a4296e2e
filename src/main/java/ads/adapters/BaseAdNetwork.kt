/*
 * Shared base for ad network adapters. Subclasses implement loading, showing and consent, while
 * this class posts those calls to the main looper, times loads and shows, and turns outcomes into
 * analytics events plus listener, callback and manager notifications. A typical cycle is:
 * startLoad or a begin*Show method records a start time and posts work; the subclass then calls
 * computeLoadTimes or computeShowTimes; reportShown sends impression events and clears every
 * timer; reportImpressionEnd or a failure helper finally tells the manager the ad is finished.
 * Timers live both in companion statics shared by all instances and in per-instance fields. The
 * class also holds helpers for weighted random selection.
 */
package ads.adapters

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.log.LogLevel
import app.screen.ClearedLevelTask
import app.screen.TutorialTask
import app.support2.ProgressMessageRunnable
import ads.mediation.AdController
import ads.mediation.AdEventHandler
import ads.mediation.AdEventType
import ads.mediation.LogCallback
import ads.mediation.LogHolder
import com.talderix.MonetizeException
import com.google.ads.consent.ConsentStatus
import com.talderix.easysudokupro.R
import app.util.DateFormatter
import app.logging.LoggerHolder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The init block runs checkUiThread, so instances should be constructed on the main thread.
 * jewelCount is the amount handed to jewelSaver and to listener.onProgress.
 */
abstract class BaseAdNetwork(
    @JvmField val networkName: String,
    var listener: AdEventHandler?,
    val manager: AdController,
    val callbacks: LogCallback,
    _saveJewel: (Context, Int) -> Pair<String, String>,
    _getLife: () -> Int,
    val jewelCount: Int,
    val strictThreading: Boolean
) {
    /**
     * typeName is the analytics key prefix: CompleteLevel yields Interstitial* keys, while both
     * reward entry points yield Reward* keys. The enum name itself is sent as the EntryPoint
     * value.
     */
    enum class EntryPoint(val typeName: String) {
        CompleteLevel("Interstitial"),
        Jewel("Reward"),
        Life("Reward")
    }

    enum class IncentiveType {
        JEWEL, LIFE
    }

    val jewelSaver: (Context, Int) -> Pair<String, String> = _saveJewel
    val lifeSupplier: () -> Int = _getLife
    val loadingFlag = AtomicBoolean(false)
    /**
     * Load and show work is posted through this handler, so subclass implementations run on the
     * main looper whichever thread started them.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The *Start fields hold System.nanoTime() readings and the *Time fields hold elapsed
     * milliseconds. reportShown clears all four.
     */
    var loadStart: Long? = null
    var loadTime: Long? = null
    var showStart: Long? = null
    var showTime: Long? = null
    var placement: String? = null

    init {
        checkUiThread("constructor")
    }

    abstract fun initialize(context: Context)

    abstract fun loadInterstitialAd(activity: Activity, loading: CountDownLatch)

    abstract fun showLifeReward(activity: Activity)

    abstract fun showInterstitial(activity: Activity)

    abstract fun showJewelReward(activity: Activity)

    abstract fun loadWithConsent(activity: Activity, isAllowed: Boolean, consentStatus: ConsentStatus)

    open fun onResume(activity: Activity) {

    }

    fun checkUiThread(caller: String) {
        // Looper.isCurrentThread exists only from API 23, so older devices compare Thread objects
        // instead.
        val mainThread = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Looper.getMainLooper().isCurrentThread
        } else {
            Thread.currentThread() == Looper.getMainLooper().thread
        }
        if (!mainThread) {
            val x = MonetizeException("$caller called from outside of Ui thread")
            LoggerHolder.logger?.report(x)
            // Off the main thread the exception is reported in every case, but it is thrown only
            // when strictThreading is set. Otherwise the caller carries on.
            if (strictThreading) {
                throw x
            }
        }
    }

    private fun logInfo(message: String) {
        LoggerHolder.logger?.log(LogLevel.INFO, networkName, message)
    }

    fun prefixMessage(message: String): String {
        // For networkName "AdMob", the message "no fill" becomes "AdMob | no fill". Anything
        // already starting with "AdMob ", including an already prefixed message, is returned
        // unchanged.
        return if (! message.startsWith("$networkName ")) {
            "$networkName | $message"
        }
        else {
            message
        }
    }

    fun startLoad(activity: Activity, latch: CountDownLatch) {
        val now = System.nanoTime()
        // The static start is kept if already set, so it measures from the first load by any
        // instance since the last reportShown; loadStart restarts for this instance. Example: A
        // starts at 0 s, B at 2 s, shown at 3 s gives 3000 ms static and 1000 ms for B.
        if (loadStartStatic == null) {
            loadStartStatic = now
        }
        // Earlier durations are cleared here so a stale value can't be reported for this attempt.
        loadTimeStatic = null
        loadStart = now
        loadTime = null
        mainHandler.post(ClearedLevelTask(this, activity, latch))
    }

    fun beginJewelRewardShow(activity: Activity) {
        val now = System.nanoTime()
        if (showStartStatic == null) {
            showStartStatic = now
        }
        // Jewel and life shows share the same timing bookkeeping and differ only in the posted
        // work.
        rewardLoadTimeStatic = null
        showStart = now
        showTime = null
        mainHandler.post(TutorialTask(this, activity))
    }

    fun beginLifeRewardShow(activity: Activity) {
        val now = System.nanoTime()
        if (showStartStatic == null) {
            showStartStatic = now
        }
        rewardLoadTimeStatic = null
        showStart = now
        showTime = null
        mainHandler.post { showLifeReward(activity) }
    }

    fun computeLoadTimes(now: Long) {
        // Divides the nanosecond difference by 1_000_000, so 2_500_000_000 ns becomes 2500 ms. A
        // null start leaves the duration null, and reportShown then omits that key.
        loadTimeStatic = loadStartStatic?.let { (now - it) / 1_000_000 }
        loadTime = loadStart?.let { (now - it) / 1_000_000 }
    }

    fun computeShowTimes(now: Long) {
        rewardLoadTimeStatic = showStartStatic?.let { (now - it) / 1_000_000 }
        showTime = showStart?.let { (now - it) / 1_000_000 }
    }

    // "value:weight,value:weight" - picks one value by weight
    fun parseIntRatio(intRatio: String): Int? {
        // Example: "5:2,10:1" gives values [5,10] and the weight string "2:1:", so 5 is picked
        // with probability 2/3. Stray leading or trailing separators are stripped first.
        val weights = intRatio.trim().removePrefix(",").removeSuffix(",").split(",")
        val ratio = ArrayList<Int>()
        var expectedProject = ""
        for (weight in weights) {
            // Entries without a colon are skipped silently, and parts after the second colon are
            // ignored.
            val pair = weight.trim().removePrefix(":").removeSuffix(":").split(":")
            if (pair.size > 1) {
                val ok = pair[0].toIntOrNull()
                if (ok == null) {
                    val x = MonetizeException("getInt can't parse: $intRatio")
                    LoggerHolder.logger?.report(x)
                }
                else {
                    // A missing or unparsable weight counts as 1. An unparsable value is reported
                    // and its entry dropped.
                    val expected = pair[1].toIntOrNull() ?: 1
                    ratio.add(ok)
                    expectedProject += "$expected:"
                }
            }
        }
        // If nothing parses, an empty array reaches pickWeighted, and its caught exception path
        // makes the result null.
        return this.pickWeighted(ratio.toTypedArray(), expectedProject)
    }

    fun <T> pickWeighted(types: Array<T>, ratioRaw: String?): T? {
        var hasError = false
        var result: T? = null
        if (ratioRaw == null) {
            logInfo("getType ratioRaw : null") // this is not an error
        }
        else {
            try {
                // Weights beyond types.size are ignored.
                val ratio = ratioRaw.trim().removePrefix(":").removeSuffix(":").split(":")
                val rate = IntArray(types.size)
                try {
                    for (j in rate.indices) {
                        // missing weights count as 1
                        rate[j] = if (j < ratio.size) ratio[j].toInt() else 1
                    }
                }
                catch (e: NumberFormatException) {
                    // unparsable weights: all types become equally likely
                    for (j in rate.indices)
                        rate[j] = 1
                    hasError = true
                }
                val total = rate.sum()
                // The draw lies in [0, total). If it throws, for example because total is zero,
                // the outer catch reports the error and the result stays null.
                val choice = DateFormatter.random.nextInt(total)
                var k = 0
                var i = 0
                // Walks cumulative sums until the draw falls below one. With weights [3,1], draws
                // 0..2 stop at k=0 and draw 3 stops at k=1.
                while (k < rate.size) {
                    i += rate[k]
                    if (choice < i) {
                        break
                    }
                    else {
                        ++k
                    }
                }
                result = types[k]
            }
            catch (x: Exception) {
                val y = MonetizeException("ERROR $networkName getType ratioRaw:[$ratioRaw]", x)
                LoggerHolder.logger?.report(y)
            }
        }
        // Reported after the pick, so a result built from fallback equal weights is still
        // returned.
        if (hasError) {
            val y = MonetizeException("ERROR $networkName getType ratioRaw:[$ratioRaw]")
            LoggerHolder.logger?.report(y)
        }
        return result
    }

    fun reportFailure(
        network: String,
        mediation: String?,
        typeName: String,
        unit: String?,
        reason: String
    ) {
        // "admob" becomes "Admob". The same key is used in the event names of every report method.
        val networkKey = network.replaceFirstChar { it.uppercase(Locale.ROOT) }
        val vals = LinkedHashMap<String, String>()
        // With typeName "Reward" the keys are TypeState=RewardFail, RewardFailUnit (only when unit
        // is non-null) and RewardFailReason. LinkedHashMap keeps this insertion order.
        vals["TypeState"] = "${typeName}Fail"
        vals["Mediation"] = mediation ?: "none"
        if (unit != null) {
            val key = "${typeName}FailUnit"
            vals[key] = unit
        }
        vals["${typeName}FailReason"] = reason
        AdEventType.ADVERTS_.send(networkKey, vals)
    }

    fun reportShown(
        network: String,
        entryPoint: EntryPoint,
        unit: String?,
        mediation: String? = null
    ) {
        // The impression's LoadTime comes from the static timers, so it spans every network tried
        // since the first start.
        val loadTime = when (entryPoint) {
            EntryPoint.CompleteLevel -> {
                loadTimeStatic
            }

            EntryPoint.Jewel, EntryPoint.Life -> {
                rewardLoadTimeStatic
            }
        }
        val networkKey = network.replaceFirstChar { it.uppercase(Locale.ROOT) }
        val vals = LinkedHashMap<String, String>()
        vals["Network"] = networkKey
        vals["EntryPoint"] = entryPoint.name
        vals["NetworkEntryPoint"] = networkKey + entryPoint.name
        if (loadTime != null) {
            val value = AdEventType.getRangeLabel(loadTime)
            vals["LoadTime"] = value
        }
        AdEventType.ADS_Impression.sendEvent(vals)

        // CompleteLevel takes this instance's load duration, while rewards take its show duration.
        // Both are sent as range labels under Interstitial/RewardLoadTime.
        val showTime =  when (entryPoint) {
            EntryPoint.CompleteLevel -> {
                this.loadTime
            }

            EntryPoint.Jewel, EntryPoint.Life -> {
                this.showTime
            }
        }
        val type = entryPoint.typeName
        val vals2 = LinkedHashMap<String, String>()
        vals2["TypeState"] = type + "Show"
        vals2["Mediation"] = mediation ?: "none"
        if (unit != null) {
            val key = "${type}ShowUnit"
            vals2[key] = unit
        }
        if (showTime != null) {
            val key = "${type}LoadTime"
            val value = AdEventType.getRangeLabel(showTime)
            vals2[key] = value

        }
        AdEventType.ADVERTS_.send(networkKey, vals2)
        manager.onAdShown()

        // Clearing every timer makes the next startLoad or begin*Show set a new static start.
        loadStartStatic = null
        loadStart = null
        loadTimeStatic = null
        this.loadTime = null

        showStartStatic = null
        showStart = null
        rewardLoadTimeStatic = null
        this.showTime = null
    }

    fun reportImpressionEnd(network: String, entryPoint: EntryPoint) {
        val networkKey = network.replaceFirstChar { it.uppercase(Locale.ROOT) }
        val vals = LinkedHashMap<String, String>()
        vals["Network"] = networkKey
        vals["EntryPoint"] = entryPoint.name
        vals["NetworkEntryPoint"] = networkKey + entryPoint.name
        AdEventType.ADS_ImpressionEnd.sendEvent(vals)

        // Interstitial ends call logInfo and reward ends call logError on LogHolder.logger. A null
        // logger is reported instead.
        val seenCounter = LogHolder.logger
        when (entryPoint) {
            EntryPoint.CompleteLevel -> {
                if (seenCounter != null) {
                    seenCounter.logInfo(network)
                }
                else {
                    val x = MonetizeException("listener is null. countUpInterstitialSeenCount($network)")
                    LoggerHolder.logger?.report(x)
                }
            }

            EntryPoint.Jewel, EntryPoint.Life -> {
                if (seenCounter != null) {
                    seenCounter.logError(network)
                }
                else {
                    val x = MonetizeException("listener is null. countUpRewardSeenCount($network)")
                    LoggerHolder.logger?.report(x)
                }
            }
        }
        manager.onAdFinished()
    }

    fun grantIncentive(activity: Activity, incentive: IncentiveType) {
        if (incentive == IncentiveType.JEWEL) {
            // The saver returns feedback text, shown through ProgressMessageRunnable on the main
            // looper, and a reward text that is only logged.
            val r = jewelSaver(activity, jewelCount)
            val feedback = r.first
            val rewardText = r.second
            logInfo("rewardedJewel message: $feedback")
            logInfo("** Post rewarded Jewel:$rewardText")
            Handler(Looper.getMainLooper()).post(ProgressMessageRunnable(activity, feedback, 1))
            listener?.onProgress(jewelCount)
        }
        else {
            // The life count comes from lifeSupplier rather than a fixed amount, and that count is
            // what the listener receives.
            val lifeCount = lifeSupplier()
            logInfo("rewardedLife life count:$lifeCount")
            val feedback = "Got life : $lifeCount"
            Handler(Looper.getMainLooper()).post(ProgressMessageRunnable(activity, feedback, 1))
            listener?.onCount(lifeCount)
        }
    }

    fun showRewardError(message: String) {
        logInfo("showRewardErrorDialog $message")
        listener?.onError(prefixMessage(message))
    }

    fun onRewardFailed(
        network: String,
        unit: String?,
        message: String,
        reason: String,
        mediation: String? = null,
    ) {
        // Both this and onRewardGranted send a Reward failure event. This one notifies callbacks,
        // while onRewardGranted notifies the listener and the manager.
        reportFailure(network, mediation, "Reward", unit, reason)
        callbacks.onRewardFailed(message)
    }

    fun onRewardGranted(
        network: String,
        unit: String?,
        message: String,
        reason: String,
        mediation: String? = null
    ) {
        reportFailure(network, mediation, "Reward", unit, reason)
        val title = prefixMessage(message)
        listener?.onError(title)
        manager.onAdFinished()
    }

    fun onInterstitialFailed(
        network: String,
        unit: String?,
        reason: String,
        mediation: String? = null
    ) {
        // Load failures go to callbacks.onInterstitialLoadFailed, whereas onInterstitialShowFailed
        // calls onInterstitialPlayFailed.
        reportFailure(network, mediation, "Interstitial", unit, reason)
        callbacks.onInterstitialLoadFailed()
    }

    fun onInterstitialLoadFailed(reason: String?) {
        logInfo("interstitial load failed $reason")
        listener?.onStart()
    }

    fun onInterstitialPlayFailed(reason: String?) {
        logInfo("interstitial play failed $reason")
        listener?.onComplete()
    }

    fun onInterstitialShowFailed(
        network: String,
        unit: String?,
        reason: String,
        mediation: String?
    ) {
        reportFailure(network, mediation, "Interstitial", unit, reason)
        callbacks.onInterstitialPlayFailed()
    }

    fun onInterstitialCompleted(
        network: String,
        unit: String?,
        reason: String,
        mediation: String?
    ) {
        // Besides the Interstitial failure event, this notifies the listener and marks the ad
        // finished on the manager.
        reportFailure(network, mediation, "Interstitial", unit, reason)
        listener?.onComplete()
        manager.onAdFinished()
    }

    fun reportUserSkip(activity: Activity, network: String, unit: String?, mediation: String? =
        null) {
        // A skip is recorded as a Reward failure with reason USER_SKIPPED_VIDEO before the
        // listener and manager are told.
        reportFailure(network, mediation, "Reward", unit, "USER_SKIPPED_VIDEO")
        val message = "$networkName | ${activity.getString(R.string.libs_user_skip_video)}"
        logInfo(message)
        listener?.onMessage(message)
        manager.onAdFinished()
    }

    fun runOnMain(activity: Activity) {
        // Posted to the main looper, so showInterstitial runs on the UI thread.
        mainHandler.post { showInterstitial(activity) }
    }

    companion object {
        /**
         * Shared by all instances of every subclass: starts are in nanoseconds and durations in
         * milliseconds.
         */
        var loadStartStatic: Long? = null // nS
        var loadTimeStatic: Long? = null // mS
        var showStartStatic: Long? = null // nS
        var rewardLoadTimeStatic: Long? = null // mS
    }
}
