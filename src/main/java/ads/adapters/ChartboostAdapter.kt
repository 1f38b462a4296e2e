/*
 * Plugs the Chartboost SDK into the shared ad-network base class. Interstitials and jewel or life
 * rewarded videos are cached through the SDK's static API, then polled from background coroutines
 * until they are ready or time out. An interstitial load installs ChartboostListener as the SDK
 * delegate, while a reward load installs an inline delegate that grants the incentive. Both paths
 * call setDelegate, so whichever load ran last decides which delegate is in place. The adapter's
 * own monitor keeps loads and reward polling from overlapping, and placement2 carries the
 * interstitial placement from load to show.
 */
package ads.adapters

import android.app.Activity
import android.content.Context
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Model.CBError
import com.google.ads.consent.ConsentStatus
import ads.mediation.AdController
import ads.mediation.AdnConfig
import ads.mediation.LogCallback
import app.logging.LoggerHolder
import app.log.LogLevel
import app.util.DateFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch

/**
 * Passes the network name "chartboost" to the base class, along with the handler, jewel and life
 * settings, max count and test flag from config.
 */
class ChartboostAdapter(val config: AdnConfig, controller: AdController, logCallback: LogCallback) :
    BaseAdNetwork("chartboost", config.handler, controller, logCallback, config.saveJewel, config.getLife, config.maxCount, config.testMode) {

    /**
     * Left empty; the work on this path starts from loadWithConsent instead.
     */
    override fun initialize(context: Context) {
    }

    override fun loadWithConsent(activity: Activity, isInEea: Boolean, consentStatus: ConsentStatus) {
        // The try only guards launching the coroutine, since exceptions thrown inside
        // initializeSdkCoroutine surface on the IO dispatcher, not in this block.
        try {
            // Launch a coroutine in the IO dispatcher
            CoroutineScope(Dispatchers.IO).launch {
                initializeSdkCoroutine(activity,isInEea,consentStatus,this@ChartboostAdapter)
            }
        } catch (e: Exception) {
            // The message records the consent inputs and the formatted stack trace; it is logged
            // as ERROR and the exception is also reported.
            val message = "approvedAds isInEea:$isInEea ConsentStatus:$consentStatus Error:${DateFormatter.stackTrace(e)}"
            LoggerHolder.logger?.log(LogLevel.ERROR, "Chartboost", message)
            LoggerHolder.logger?.report(e)
        }
    }

    override fun showInterstitial(activity: Activity) {
        // Reads placement2, which loadInterstitialAd resets to "Level Complete", so show checks
        // the same location that load cached.
        val placement = placement2
        if(Chartboost.hasInterstitial(placement)){
            logInfo("interstitial showInterstitial : $placement")
            // The show is reported before the SDK call is made.
            reportShown(networkName,EntryPoint.CompleteLevel,placement,null)
            Chartboost.showInterstitial(placement)
        }else{
            logInfo("interstitial play failure : $placement")
            // When nothing is cached for the placement, NOT_PREPARED is reported and no new cache
            // request is made here.
            onInterstitialShowFailed(networkName,placement,"NOT_PREPARED",null)
        }
    }

    override fun showJewelReward(activity: Activity) {
        // No separate show step exists for rewards: loadReward caches, then shows as soon as the
        // video is ready.
        loadReward(activity, IncentiveType.JEWEL)
    }

    override fun showLifeReward(activity: Activity) {
        loadReward(activity, IncentiveType.LIFE)
    }

    var placement2 = "Level Complete"

    /**
     * Runs under the adapter's monitor, the same lock loadReward and its polling loop take, so
     * swapping the delegate and requesting a cache never interleave with a reward poll. The method
     * returns without waiting, and the latch and nanosecond start time go to
     * loadInterstitialCoroutine.
     */
    override fun loadInterstitialAd(activity: Activity, latch: CountDownLatch) {
        placement2 = "Level Complete"
        synchronized(this@ChartboostAdapter) {
            logInfo("interstitial load")
            val startMs = System.nanoTime()
            // Chartboost SDKのDelegateをセット
            Chartboost.setDelegate(ChartboostListener(this))

            // A cache request is made only when nothing is cached yet, avoiding a duplicate
            // request for a placement already held.
            if (!Chartboost.hasInterstitial(placement2)) {
                logInfo("interstitial cacheInterstitial")
                Chartboost.cacheInterstitial(placement2)
            }

            // Each call makes a new scope not tied to any lifecycle, and SupervisorJob keeps a
            // failure in this coroutine from cancelling a parent job.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                loadInterstitialCoroutine(this@ChartboostAdapter, startMs, latch)
            }
        }
    }

    @Synchronized
    fun loadReward(activity: Activity, incentive: IncentiveType) {
        logInfo("reward load")
        // The placement is the enum name, JEWEL or LIFE, so each incentive uses its own
        // rewarded-video location.
        val placement = incentive.name
        val startMs = System.nanoTime()
        val entryPoint = when(incentive){
            IncentiveType.JEWEL -> EntryPoint.Jewel
            IncentiveType.LIFE -> EntryPoint.Life
        }

        // The delegate captures activity, incentive and entryPoint, so its callbacks act for this
        // reward until another load replaces it. Most callbacks only log.
        Chartboost.setDelegate(object : ChartboostDelegate() {
            override fun willDisplayVideo(location: String) {
                logInfo("reward Will display video at $location")
            }

            override fun didCacheInPlay(location: String) {
                logInfo("reward In Play loaded at $location")

            }

            override fun didCacheInterstitial(location: String) {
                logInfo("reward Interstitial cached at $location")
            }

            override fun didDismissInterstitial(location: String) {
                logInfo("reward Interstitial dismissed at $location")

            }

            override fun didCloseInterstitial(location: String) {
                logInfo("reward Interstitial closed at $location")
            }

            override fun didClickInterstitial(location: String) {
                logInfo("reward Interstitial clicked at $location")
            }

            override fun didCompleteInterstitial(location: String) {
                logInfo("reward Interstitial complete at $location")

            }

            override fun didDisplayInterstitial(location: String) {
                logInfo("reward Interstitial displayed at $location")
            }

            override fun didCacheRewardedVideo(location: String) {
                logInfo("reward Did cache rewarded video $location")
            }

            override fun didDismissRewardedVideo(location: String) {
                logInfo("reward Rewarded video dismissed at $location")
            }

            override fun didCloseRewardedVideo(location: String) {
                logInfo("reward Rewarded video closed at $location")

                // 加算
                reportImpressionEnd(networkName,entryPoint)
            }

            override fun didClickRewardedVideo(location: String) {
                logInfo("reward Rewarded video clicked at $location")
            }


            override fun didCompleteRewardedVideo(location: String, reward: Int) {
                logInfo("reward Rewarded video completed at $location for reward: $incentive")
                // Grants the incentive from the enclosing call; the SDK's reward amount is not
                // used.
                grantIncentive(activity,incentive)
            }

            override fun didDisplayRewardedVideo(location: String) {
                logInfo("reward Rewarded video displayed at $location")
            }

            override fun didFailToLoadRewardedVideo(location: String, error: CBError.CBImpressionError?) {
                logInfo("reward Video failed to load at $location with error: ${error?.name}")
            }

            override fun didFailToLoadInterstitial(location: String, error: CBError.CBImpressionError?) {
                logInfo("reward Interstitial failed to load at $location with error: ${error?.name}")
            }

            override fun didFailToLoadInPlay(location: String, error: CBError.CBImpressionError?) {
                logInfo("reward In play failed to load at $location, with error: $error")
            }

            override fun didFailToRecordClick(uri: String, error: CBError.CBClickError?) {
                logInfo("reward Failed to record click $uri, error: ${error?.name}")
            }

            // Returning true lets the SDK go ahead and display.
            override fun shouldDisplayRewardedVideo(location: String): Boolean {
                logInfo("reward Should display rewarded video at $location?")
                return true
            }

            override fun didInitialize() {
                logInfo("reward Chartboost SDK is initialized and ready!")
            }

            override fun shouldDisplayInterstitial(location: String): Boolean {
                logInfo("reward Should display interstitial at $location?")
                return true
            }

            override fun shouldRequestInterstitial(location: String): Boolean {
                logInfo("reward Should request interstitial at $location?")
                return true
            }

            override fun willDisplayInterstitial(location: String) {
                logInfo("reward Will display interstitial at $location")
            }
        })

        // A cache request is made only when no rewarded video is held for this placement.
        if (!Chartboost.hasRewardedVideo(placement)) {
            logInfo("reward cacheReward")
            Chartboost.cacheRewardedVideo(placement)
        }

        // 250ms毎に準備完了を確認し、4000msを超えたらタイムアウト
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Each pass holds the adapter monitor, converts the nanosecond gap to milliseconds by
            // dividing by 1,000,000, and either shows the video or times out. delay runs outside
            // the lock, so other loads can take it between polls. Because the check is strictly
            // greater, a poll at 4,000 ms does not fail but one at 4,250 ms with no video sends
            // TIME_OUT.
            while (true) {
                synchronized(this@ChartboostAdapter) {
                    val currentTime = System.nanoTime()
                    val duration = ( currentTime - startMs) / 1000000

                    // While loadingFlag is false, a ready video is not shown and polling continues
                    // until the timeout.
                    if (loadingFlag.get() && Chartboost.hasRewardedVideo(placement)) {
                        logInfo("Rewarded hasRewardedVideo dur: ${duration}ms -> while-thread showRewardedVideo : $placement")

                        // computeShowTimes receives the same nanosecond reading that produced
                        // duration.
                        computeShowTimes(currentTime)

                        reportShown(networkName,entryPoint,placement)
                        Chartboost.showRewardedVideo(placement)
                        // return@launch ends the coroutine, and the monitor is released on leaving
                        // the synchronized block.
                        return@launch
                    }

                    if (duration > 4000L) {
                        val s = "reward while-thread time out. dur: ${duration}ms"
                        logInfo("$s -> call onFailure.")
                        onRewardFailed(networkName,placement,s,"TIME_OUT")
                        return@launch
                    }
                }

                delay(250L)
            }
        }
    }

    /**
     * Logs at INFO under the tag "Chartboost"; nothing happens when LoggerHolder.logger is null.
     */
    fun logInfo(message: String) {
        LoggerHolder.logger?.log(LogLevel.INFO, "Chartboost", message)
    }

}
