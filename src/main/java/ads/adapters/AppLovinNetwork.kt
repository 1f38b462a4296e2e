/*
 * Adapts the AppLovin SDK to BaseAdNetwork. The constructor builds a ZoneWaterfall and starts SDK
 * initialization on a private single-thread dispatcher. Interstitial and rewarded requests then
 * pick a list of zones from that waterfall and try them in order. Interstitials are only
 * preloaded: the dialog and the received ad are kept in two fields that showInterstitial reads
 * later. Rewarded ads are loaded and shown in one pass through a posted ShowRewardRunnable. Each
 * failed load removes the next zone from the same mutable list and retries, and results go back
 * through the base class report and failure callbacks.
 */
package ads.adapters

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.holder.ConfigKey
import app.log.LogLevel
import app.logging.LoggerHolder
import app.screen.TimeUtil
import app.support2.ProgressMessageRunnable
import ads.mediation.AdController
import ads.mediation.AdnConfig
import ads.mediation.LogCallback
import ads.mediation.MaioZone
import ads.mediation.PlaybackMode
import ads.mediation.RewardType
import ads.mediation.ZoneWaterfall
import com.talderix.MonetizeException
import com.talderix.easysudokupro.R
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * The network name given to BaseAdNetwork is "applovin". cfg supplies the handler, reward settings
 * and test mode, and appLovinZoneDeliveryFile is handed only to ZoneWaterfall.
 */
class AppLovinNetwork(
    context: Context,
    cfg: AdnConfig,
    adController: AdController,
    logCallback: LogCallback,
    appLovinZoneDeliveryFile: String
) :
    BaseAdNetwork("applovin", cfg.handler, adController, logCallback, cfg.saveJewel, cfg.getLife, cfg.maxCount, cfg.testMode) {
    /**
     * Assigned in the init block; every load path reads zone lists and strategy strings from it.
     */
    private val zoneManager: ZoneWaterfall
    /**
     * Holds the interstitial created by the last loadInterstitialZones call that had a zone to
     * try. It is set before the ad arrives, so on its own it does not mean an ad is ready.
     */
    private var interstitialDialog: AppLovinInterstitialAdDialog? = null
    /**
     * Set only in adReceived, so a non-null value means the last interstitial load delivered an
     * ad.
     */
    private var currentAd: AppLovinAd? = null
    /**
     * A single thread means SDK initialization from init and the consent work in loadWithConsent
     * run one at a time, in submission order, off the caller's thread. It is declared before init,
     * so it exists when init launches on it.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    override fun showInterstitial(activity: Activity) {
        val ad = interstitialDialog
        val applovinAd = currentAd
        // Looked up before the null check so the failure report can carry it too; it is null when
        // no ad has been received.
        val creativeId = getZoneCreativeId(applovinAd?.zoneId)
        if (ad != null && applovinAd != null) {
            // The shown event is reported before the ad is rendered.
            reportShown(networkName, EntryPoint.CompleteLevel, creativeId, null)
            ad.showAndRender(applovinAd)
        } else {
            onInterstitialShowFailed(networkName, creativeId, "INSTANCE_IS_NULL", null)
        }
    }

    /**
     * Rewards have no separate preload step: this picks zones, loads them and, on success, shows
     * the ad in one call.
     */
    override fun showJewelReward(activity: Activity) {
        loadRewardZones(activity, IncentiveType.JEWEL)
    }

    override fun showLifeReward(activity: Activity) {
        loadRewardZones(activity, IncentiveType.LIFE)
    }

    override fun loadWithConsent(activity: Activity, gdpr: Boolean, personalInfo: ConsentStatus) {
        // Only PERSONALIZED counts as consent; every other status is passed to AppLovin as no
        // consent.
        val hasConsent = personalInfo === ConsentStatus.PERSONALIZED
        AppLovinPrivacySettings.setHasUserConsent(hasConsent, activity.applicationContext)
        // Without strictThreading, nothing beyond the consent flag is done here.
        if (strictThreading) {
            CoroutineScope(dispatcher).launch {
                val startTime = System.nanoTime()
                val sdk = AppLovinSdk.getInstance(activity)
                var testId: String? = null
                try {
                    val adIdInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(activity)
                    testId = adIdInfo.id
                } catch (e: Exception) {
                    LoggerHolder.logger?.report(e)
                }
                // If the advertising ID lookup threw, testId stays null and the list holds null.
                sdk.settings.testDeviceAdvertisingIds = listOf(testId)
                // Nanoseconds divided by 1,000,000 give milliseconds, e.g. 12,500,000 ns gives 12
                // ms.
                val duration = (System.nanoTime() - startTime) / 1000000L
                val isTestDevice = sdk.settings.testDeviceAdvertisingIds.contains(testId)
                val settingsDesc = sdk.settings.toString()
                val threadDesc = Thread.currentThread().toString()
                val message = "${duration}ms isTestDevice: $isTestDevice $settingsDesc $threadDesc"
                LoggerHolder.logger?.log(LogLevel.DEBUG, "AppLovin", message)
            }
        }
    }

    override fun initialize(context: Context) {
        val cacheAge = if (strictThreading) 0L else 43200L
        zoneManager.fetchZones(context, cacheAge)
    }

    override fun loadInterstitialAd(activity: Activity, latch: CountDownLatch) {
        val zones = ArrayList<MaioZone>()
        val sampling = zoneManager.getString(interstitialStrategyKey)
        // When parseIntRatio yields null the target falls back to 1. A target of 1 or less selects
        // one weighted-random skippable zone. Above 1, the code walks allZones in order, e.g. a
        // target of 3 keeps the first three INTERSTITIAL_SKIPPABLE zones, or all of them if there
        // are fewer.
        val targetSize = parseIntRatio(sampling) ?: 1
        val mode = if (targetSize > 1) PlaybackMode.WATER_FALL else PlaybackMode.SINGLE
        when (mode) {
            PlaybackMode.SINGLE -> {
                val (list, weights) = zoneManager.skippableZones
                pickWeighted(list, weights)?.let { picked -> zones.add(picked) }
            }

            PlaybackMode.WATER_FALL -> {
                for (zone in zoneManager.allZones) {
                    if (zone.adType === RewardType.INTERSTITIAL_SKIPPABLE) {
                        zones.add(zone)
                    }
                    // Checked after every zone, matching or not, so the loop stops as soon as the
                    // target count is reached.
                    if (zones.size == targetSize) {
                        break
                    }
                }
            }
        }
        // Either branch can yield nothing (pickWeighted returns null, or no zone matches). The
        // first skippable zone is then used as a fallback and the empty case is reported. The
        // message is built after the add, so it shows the fallback list.
        if (zones.size == 0) {
            zones.add(zoneManager.firstSkippableZone())
            val e = MonetizeException("zones size is 0. -> $zones")
            LoggerHolder.logger?.report(e)
        }
        logInfo("loadInterstitialInUi() INTERSTITIAL_SKIPPABLE steps: $targetSize -> zones: $zones")
        val appContext = activity.applicationContext
        loadInterstitialZones(appContext, zones, latch)
    }

    /**
     * Returns null when zoneId is null or not found in the waterfall; otherwise returns the zone's
     * name, which is used as the creative ID in reports.
     */
    fun getZoneCreativeId(zoneId: String?): String? {
        return zoneId?.let { id -> zoneManager.findZone(id)?.name }
    }

    /**
     * Tries the head of zones and removes it from the caller's list. On failure, failedToReceiveAd
     * calls this method again with the shorter list, so zones are tried in order until one loads
     * or none are left. A new AppLovinInterstitialAd with fresh listeners is built on each
     * attempt, and loadLatch is counted down only in adReceived.
     */
    @Synchronized
    fun loadInterstitialZones(context: Context, zones: MutableList<MaioZone>, loadLatch: CountDownLatch) {
        val beTime = System.nanoTime()
        val sdk = AppLovinSdk.getInstance(context)
        val interstitial = AppLovinInterstitialAd.create(sdk, context)
        val displayListener: AppLovinAdDisplayListener = object : AppLovinAdDisplayListener {
            override fun adDisplayed(p0: AppLovinAd?) {
                logInfo("Interstitial Displayed")
            }

            override fun adHidden(p0: AppLovinAd?) {
                // Impression end uses CompleteLevel, the same entry point that showInterstitial
                // reports as shown.
                reportImpressionEnd(networkName, EntryPoint.CompleteLevel)
                logInfo("Interstitial Hidden")
            }
        }
        interstitial.setAdDisplayListener(displayListener)
        interstitial.setAdClickListener(object : AppLovinAdClickListener {
            override fun adClicked(p0: AppLovinAd?) {
                logInfo("Interstitial Clicked")
            }
        })
        val playbackListener: AppLovinAdVideoPlaybackListener = object : AppLovinAdVideoPlaybackListener {
            override fun videoPlaybackBegan(p0: AppLovinAd?) {
                logInfo("Video Started")
            }

            override fun videoPlaybackEnded(p0: AppLovinAd?, p1: Double, p2: Boolean) {
                logInfo("Video Ended")
            }
        }
        interstitial.setAdVideoPlaybackListener(playbackListener)
        // Cleared before the load so showInterstitial reports INSTANCE_IS_NULL until adReceived
        // sets currentAd.
        interstitialDialog = null
        currentAd = null
        val size = zones.size
        if (size > 0) {
            // Stored before loading, so whichever attempt succeeds has both fields set; each retry
            // replaces it.
            interstitialDialog = interstitial
            val loadingMessage = "Interstitial loading[" + zones.size + "]..."
            val zone = zones.removeAt(0)
            logInfo(loadingMessage + " -> (" + zone + ")")
            sdk.adService.loadNextAdForZoneId(zone.zoneId, object : AppLovinAdLoadListener {
                override fun adReceived(applovinAd: AppLovinAd) {
                    currentAd = applovinAd
                    val endTime = System.nanoTime()
                    // beTime is taken per attempt because each retry re-enters this method, e.g. a
                    // 340,000,000 ns wait logs 340ms.
                    val duration = (endTime - beTime) / 1000000L
                    logInfo("Interstitial adReceived() dur: " + duration + "ms" + " -> count down CDL")
                    computeLoadTimes(endTime)
                    loadLatch.countDown()
                }

                // The retry re-enters loadInterstitialZones, which is synchronized on the network,
                // so it waits for any other load running on this instance.
                @Synchronized
                override fun failedToReceiveAd(code: Int) {
                    val msg = ErrorMessages.toErrorName(code)
                    logInfo("Interstitial failedToReceiveAd() $msg")
                    if (zones.isNotEmpty()) {
                        logInfo(" '-call loadInterstitial() recursively[" + zones.size + "].")
                        loadInterstitialZones(context, zones, loadLatch)
                    } else {
                        logInfo(" '-call onInterstitialLoadFailure() (pre canPrepare() was called)")
                        // With no zones left, the failure goes to the base class and the latch is
                        // not counted down.
                        onInterstitialFailed(networkName, null, msg)
                    }
                }
            })
        } else {
            logInfo("call onInterstitialLoadFailure() (zones size is $size) This is NOT supposed to be called!!")
            // Reached only when the caller passes an empty list; loadInterstitialAd always adds a
            // fallback zone, so that path does not get here.
            onInterstitialFailed(networkName, null, "NOT_SUPPOSED", null)
        }
    }

    /**
     * Mirrors loadInterstitialAd, but selects REWARD_NOT_SKIPPABLE zones with rewardStrategyKey
     * and then loads and shows at once. loadRewardAd needs a non-null activity whenever there is a
     * zone to load or the placement is Prime.
     */
    fun loadRewardZones(activity: Activity?, rewardType: IncentiveType) {
        val zones = ArrayList<MaioZone>()
        val sampling = zoneManager.getString(rewardStrategyKey)
        // Same rule as interstitials: a null parse gives 1, one weighted pick for 1 or less, and
        // the first matching zones in allZones order above 1.
        val targetSteps = parseIntRatio(sampling) ?: 1
        val mode = if (targetSteps > 1) PlaybackMode.WATER_FALL else PlaybackMode.SINGLE
        when (mode) {
            PlaybackMode.SINGLE -> {
                val (list, weights) = zoneManager.notSkippableZones
                val selected = pickWeighted(list, weights)
                selected?.let { zones.add(it) }
            }

            PlaybackMode.WATER_FALL -> {
                for (zone in zoneManager.allZones) {
                    if (zone.adType === RewardType.REWARD_NOT_SKIPPABLE) {
                        zones.add(zone)
                    }
                    if (zones.size == targetSteps) {
                        break
                    }
                }
            }
        }
        if (zones.size == 0) {
            zones.add(zoneManager.firstNotSkippableZone())
            val e = MonetizeException("zones size is 0. -> $zones")
            LoggerHolder.logger?.report(e)
        }
        logInfo("loadReward($rewardType) REWARD_NOT_SKIPPABLE steps: $targetSteps -> zones: $zones")
        loadRewardAd(activity, rewardType, zones)
    }

    /**
     * Uses the same retry scheme as loadInterstitialZones: each call removes and preloads the head
     * zone, and failedToReceiveAd re-enters with the remaining list. A received ad is not stored
     * but shown right away by posting ShowRewardRunnable.
     */
    @Synchronized
    fun loadRewardAd(activity: Activity?, rewardType: IncentiveType, zones: MutableList<MaioZone>) {
        val beTime = System.nanoTime()
        if (placement == "Prime") {
            // Computed before the head is removed, so it counts the current zone. For example, 3
            // zones give 33, then 2 give 50, then 1 gives 100.
            val progress = (1f / zones.size * 100).toInt()
            val msg = activity!!.getString(R.string.libs_loading) + progress
            val runnable = ProgressMessageRunnable(activity, msg, 0)
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(runnable)
        }
        if (zones.size > 0) {
            val loadingMessage = "Reward loading[" + zones.size + "]..."
            val zone = zones.removeAt(0)
            logInfo(loadingMessage + " -> (" + zone + ")")
            val sdk = AppLovinSdk.getInstance(activity!!.applicationContext)
            val ad = AppLovinIncentivizedInterstitial.create(zone.zoneId, sdk)
            logInfo("Rewarded video loading...")
            ad.preload(object : AppLovinAdLoadListener {
                override fun adReceived(applovinAd: AppLovinAd) {
                    val endTime = System.nanoTime()
                    val duration = (endTime - beTime) / 1000000L
                    logInfo("Rewarded adReceived() dur: " + duration + "ms" + " -> call showReward")
                    computeShowTimes(endTime)
                    val runnable = ShowRewardRunnable(this@AppLovinNetwork, activity, rewardType, ad)
                    mainHandler.post(runnable)
                }

                override fun failedToReceiveAd(code: Int) {
                    val msg = ErrorMessages.toErrorName(code)
                    logInfo("Reward failedToReceiveAd() $msg")
                    if (zones.isNotEmpty()) {
                        logInfo(" '-call showReward() recursively[" + zones.size + "].")
                        loadRewardAd(activity, rewardType, zones)
                    } else {
                        val reason = "Ads failed to load. $msg"
                        logInfo(" '-call onRewardLoadFailure() $reason")
                        // The reward fails only after every zone has failed; the last error name
                        // goes into both the reason and the code.
                        onRewardFailed(networkName, null, reason, msg)
                    }
                }
            })
        } else {
            val size = zones.size
            logInfo("call onRewardLoadFailure() (zones size is $size) This is NOT supposed to be called!!")
            onRewardFailed(networkName, null, "zones is empty", "NOT_SUPPOSED")
        }
    }

    /**
     * Public, so the listener classes log under the same AppLovin tag.
     */
    fun logInfo(s: String) {
        LoggerHolder.logger?.log(LogLevel.INFO, "AppLovin", s)
    }

    /**
     * Maps SDK error codes to names for log lines and failure reasons; any unlisted code becomes
     * N/D.
     */
    private object ErrorMessages {
        fun toErrorName(code: Int): String {
            return when (code) {
                204 -> "NO_FILL"
                -1 -> "UNSPECIFIED_ERROR"
                -22 -> "SDK_DISABLED"
                -1001 -> "FETCH_AD_TIMEOUT"
                -1009 -> "NO_NETWORK"
                -200 -> "UNABLE_TO_PRECACHE_RESOURCES"
                -201 -> "UNABLE_TO_PRECACHE_IMAGE_RESOURCES"
                -202 -> "UNABLE_TO_PRECACHE_VIDEO_RESOURCES"
                -7 -> "INVALID_ZONE"
                -6 -> "UNABLE_TO_RENDER_AD"
                -8 -> "INVALID_AD_TOKEN"
                -900 -> "INVALID_URL"
                -800 -> "INVALID_RESPONSE"
                -600 -> "INCENTIVIZED_USER_CLOSED_VIDEO"
                -300 -> "INCENTIVIZED_NO_AD_PRELOADED"
                -500 -> "INCENTIVIZED_SERVER_TIMEOUT"
                -400 -> "INCENTIVIZED_UNKNOWN_SERVER_ERROR"
                else -> "N/D"
            }
        }
    }

    companion object {
        /**
         * Both strategies share the same default. The string is read through zoneManager.getString
         * and turned into a step count by parseIntRatio.
         */
        val interstitialStrategyKey = ConfigKey<String>("IS_ZSR", "3:1,")
        val rewardStrategyKey = ConfigKey<String>("RW_ZSR", "3:1,")
    }

    /**
     * Runs after the property initializers above, so dispatcher already exists. SDK initialization
     * starts asynchronously and the constructor does not wait for it. An exception from
     * initializeSdk is reported and ends only that coroutine.
     */
    init {
        zoneManager = ZoneWaterfall(
            context, cfg.sdkVersion, appLovinZoneDeliveryFile, cfg.countryCode, cfg.gameId, "AppLovin", cfg.storage.second
        )
        CoroutineScope(dispatcher).launch {
            val beTime = System.nanoTime()
            try {
                val appContext: Context = context.applicationContext
                AppLovinSdk.initializeSdk(appContext)
            } catch (e: Exception) {
                LoggerHolder.logger?.report(e)
            }
            val installTime = TimeUtil.elapsedSince(beTime, 1000000L)
            val threadName= Thread.currentThread().toString()
            logInfo("init END. ${installTime}ms $threadName")
        }
    }


}
