/*
 * Adapts Unity Ads to BaseAdNetwork: the SDK is initialized in the background at construction, and
 * a ZoneWaterfall supplies zones and settings. Reward and interstitial requests build a zone list
 * from a setting string, then a coroutine polls the head zone every 100 ms and falls through to
 * the next zone after about one second, reporting failure once the list runs out. Interstitials
 * are loaded first, storing the ready zone in currentPlacementId and releasing a CountDownLatch,
 * and are shown later by showInterstitial. Rewards are shown as soon as a zone is ready. Polling
 * steps and shows all synchronize on this instance.
 */
package ads.adapters

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.holder.ConfigKey
import app.log.LogLevel
import app.logging.LoggerHolder
import app.support2.ProgressMessageRunnable
import com.talderix.MonetizeException
import com.talderix.easysudokupro.R
import com.google.ads.consent.ConsentStatus
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import ads.mediation.AdController
import ads.mediation.AdnConfig
import ads.mediation.LogCallback
import ads.mediation.MaioZone
import ads.mediation.PlaybackMode
import ads.mediation.RewardType
import ads.mediation.ZoneWaterfall
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UnityAdsNetwork(
    activity: Activity,
    cfg: AdnConfig,
    fillmentsOfLife: AdController,
    jewelsProvider: LogCallback,
    unityAdsPlacementDeliveryFile: String
) : BaseAdNetwork("unityads", cfg.handler, fillmentsOfLife, jewelsProvider, cfg.saveJewel, cfg.getLife, cfg.maxCount, cfg.testMode) {

    /**
     * Only logs the result of UnityAds.initialize, including the SDK version on success; it
     * changes no adapter state.
     */
    class InitListener(val network: UnityAdsNetwork) : IUnityAdsInitializationListener {
        override fun onInitializationComplete() {
            network.logInfo("onInitializationComplete ver:" + UnityAds.getVersion())
        }

        override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
            network.logInfo("onInitializationFailed $error, $message")
        }
    }

    companion object {
        /**
         * Looked up with adsClient.getString in loadInterstitialAd and loadReward4 respectively;
         * the parseIntRatio result of the value sets how many zones are tried.
         */
        @JvmField
        val interstitialSettingKey = ConfigKey<String>("IS_ZSR", "3:1,")
        @JvmField
        val rewardSettingKey = ConfigKey<String>("RW_ZSR", "3:1,")
    }

    /**
     * Source of zone lists (all zones, skippable and not-skippable pairs, first-zone fallbacks)
     * and of the setting strings; initialize refreshes it through fetchZones.
     */
    val adsClient = ZoneWaterfall(activity, cfg.sdkVersion, unityAdsPlacementDeliveryFile, cfg.countryCode, cfg.gameId, "UnityAds", cfg.eventLogger.second)

    /**
     * Zone id that showInterstitial will use; reset to null at every loadInterstitial3 call and
     * set only when a polled zone reaches READY.
     */
    var currentPlacementId: String? = null

    init {
        // Runs off the constructing thread, so construction returns before the SDK is initialized.
        CoroutineScope(Dispatchers.Default).launch {
            // If the SDK was already initialized, initialize is skipped and only a warning is
            // logged.
            val initialized = UnityAds.isInitialized()
            if (initialized) {
                LoggerHolder.logger?.log(LogLevel.WARN, "UnityAds", "class init, but already isInitialized: $initialized")
            } else {
                val start = System.nanoTime()
                val initListener = InitListener(this@UnityAdsNetwork)
                // strictThreading drives both debug mode and the test-mode argument of initialize;
                // cfg.eventLogger.first is passed as the game id.
                UnityAds.setDebugMode(strictThreading)
                UnityAds.initialize(activity.applicationContext, cfg.eventLogger.first, strictThreading, initListener)
                // Nanoseconds to milliseconds: 6_200_000_000 ns gives 6200 ms, which exceeds 5000
                // and triggers the ANR report.
                val dur = (System.nanoTime() - start) / 1_000_000L
                logInfo("init ${dur}ms setDebugMode: $strictThreading " + Thread.currentThread())
                if (dur > 5000L) LoggerHolder.logger?.report(Exception("UnityAds may cause ANR. init:$dur" + "ms"))
            }
        }
    }

    override fun loadWithConsent(activity: Activity, isPersonalized: Boolean, consentStatus: ConsentStatus) {
        // Only PERSONALIZED maps to true; every other status sends false. isPersonalized is not
        // read.
        val consent = when (consentStatus) {
            ConsentStatus.PERSONALIZED -> true
            else -> false
        }
        val metaData = MetaData(activity)
        metaData.set("gdpr.consent", consent)
        // Commit runs on the Dispatchers.Default scope, not on the caller's thread.
        CoroutineScope(Dispatchers.Default).launch {
            metaData.commit()
        }
    }

    override fun initialize(context: Context) {
        // With strictThreading, zero is passed as the minimum fetch interval; otherwise 43200 is
        // passed.
        val minInterval = if (strictThreading) 0L else 43200L
        adsClient.fetchZones(context, minInterval)
    }

    /**
     * showReward2's polling loop calls this once a zone is READY. It maps the incentive to an
     * EntryPoint, reports the show and passes both types to RewardShowListener. Entering
     * synchronized again from that loop is allowed because JVM monitors are reentrant.
     */
    fun showRewarded(activity: Activity, rewardType: IncentiveType, zoneId: String) {
        synchronized(this) {
            logInfo("reward showRewarded [" + zoneId + "]")
            val rt = when (rewardType) {
                IncentiveType.JEWEL -> EntryPoint.Jewel
                IncentiveType.LIFE -> EntryPoint.Life
            }
            reportShown(networkName, rt, zoneId, null)
            val rewardShowListener = RewardShowListener(this, zoneId, activity, rewardType, rt)
            UnityAds.show(activity, zoneId, rewardShowListener)
        }
    }

    override fun showJewelReward(activity: Activity) {
        loadReward4(activity, IncentiveType.JEWEL)
    }

    override fun showLifeReward(activity: Activity) {
        loadReward4(activity, IncentiveType.LIFE)
    }

    /**
     * Builds the reward zone list. If parseIntRatio yields 3, WATER_FALL walks allZones in order
     * and keeps the first three REWARD_NOT_SKIPPABLE zones. If it yields 1, 0 or null, SINGLE
     * takes one pickWeighted choice from notSkippableZones.
     */
    fun loadReward4(activity: Activity, rewardType: IncentiveType) {
        val zones = ArrayList<MaioZone>()
        val zoneSetting = adsClient.getString(rewardSettingKey)
        val many = parseIntRatio(zoneSetting) ?: 1
        val playbackMode = if (many > 1) PlaybackMode.WATER_FALL else PlaybackMode.SINGLE
        when (playbackMode) {
            PlaybackMode.SINGLE -> {
                val impressionsContainer = adsClient.notSkippableZones
                val targetZone = pickWeighted(impressionsContainer.first, impressionsContainer.second)
                if (targetZone != null) zones.add(targetZone)
            }
            PlaybackMode.WATER_FALL -> {
                val itr = adsClient.allZones.iterator()
                while (itr.hasNext()) {
                    val n = itr.next()
                    if (n.adType == RewardType.REWARD_NOT_SKIPPABLE) {
                        zones.add(n)
                        // Stops once the count reaches many; with fewer matching zones the list is
                        // simply shorter.
                        if (zones.size == many) break
                    }
                }
            }
        }

        // Used when neither mode found a zone: firstNotSkippableZone is added and the empty result
        // is reported, so the logged list already holds the fallback.
        if (zones.size == 0) {
            zones.add(adsClient.firstNotSkippableZone())
            LoggerHolder.logger?.report(MonetizeException("placement size is 0. -> $zones"))
        }
        logInfo("loadReward($rewardType) REWARD_NOT_SKIPPABLE steps: $many -> placement: $zones")
        showReward2(activity, rewardType, zones)
    }

    /**
     * Tries zones head-first and mutates the shared list in place. Each call removes one zone and
     * launches an IO coroutine that polls it. After more than 1000 ms, the coroutine calls this
     * method again with the shortened list. A list of three zones therefore gives up after roughly
     * three seconds and then calls onRewardFailed.
     */
    @Synchronized
    fun showReward2(activity: Activity, rewardType: IncentiveType, zones: MutableList<MaioZone>) {
        // The progress figure is 1/size as a percentage: three zones give 33 and one zone gives
        // 100. The message is posted to the main looper.
        if (placement == "Prime") {
            val p = (1F / zones.size * 100).toInt()
            val message = activity.getString(R.string.libs_loading) + p
            Handler(Looper.getMainLooper()).post(ProgressMessageRunnable(activity, message, 0))
        }
        if (zones.isNotEmpty()) {
            val loadingMessage = "Reward loading[${zones.size}]..."
            // Removing the head here is what lets the timeout branch below advance to the next
            // zone.
            val zone = zones.removeAt(0)
            logInfo("$loadingMessage -> ($zone)")
            val zoneId = zone.zoneId
            val s = System.nanoTime()
            CoroutineScope(Dispatchers.IO).launch {
                while (true) {
                    synchronized(this@UnityAdsNetwork) {
                        val now = System.nanoTime()
                        // Measured from this zone's own start, so each zone gets just over one
                        // second regardless of earlier zones.
                        val dur = (now - s) / 1_000_000L
                        // READY is acted on only while loadingFlag is set; otherwise polling
                        // continues until the timeout.
                        if (loadingFlag.get()) {
                            val placementState: UnityAds.PlacementState = UnityAds.getPlacementState(zoneId)
                            if (placementState == UnityAds.PlacementState.READY) {
                                logInfo("reward READY dur: " + dur + "ms while-thread play [" + zoneId + "]")
                                computeShowTimes(now)
                                showRewarded(activity, rewardType, zoneId)
                                // Ends this zone's loop; the remaining zones in the list are never
                                // tried.
                                return@launch
                            }
                        }
                        if (dur > 1000L) {
                            if (zones.isNotEmpty()) {
                                logInfo(" '-TIME_OUT:$dur" + "ms -> call showReward() recursively["
                                        + zones.size + "].")
                                showReward2(activity, rewardType, zones)
                            } else {
                                logInfo(" '-TIME_OUT:$dur" + "ms -> call onRewardLoadFailure() placement is empty")
                                onRewardFailed(networkName, zoneId, "EXHAUSTED", "NOT_FILL")
                            }
                            return@launch
                        }
                    } // end of synchronized
                    // The wait sits outside the synchronized block, so the monitor is not held
                    // between polls and other adapter calls can proceed.
                    delay(100L)
                }
            }
        } else {
            // Reached only if a caller passes an empty list; loadReward4 and the timeout recursion
            // both pass a non-empty one.
            logInfo("call onRewardLoadFailure() (placement size is " + zones.size + ") This is NOT supposed to be called!!")
            onRewardFailed(networkName, null, "placement is empty", "NOT_SUPPOSED")
        }
    }

    fun logInfo(message: String) {
        // Does nothing when LoggerHolder.logger is null.
        LoggerHolder.logger?.log(LogLevel.INFO, "UnityAds", message)
    }

    /**
     * Mirrors loadReward4, but selects INTERSTITIAL_SKIPPABLE zones from skippableZones, falls
     * back to firstSkippableZone, and passes the latch on to loadInterstitial3.
     */
    override fun loadInterstitialAd(activity: Activity, interstitialCountDown: CountDownLatch) {
        val zones = ArrayList<MaioZone>()
        val interstitialSetting = adsClient.getString(interstitialSettingKey)
        val many = parseIntRatio(interstitialSetting) ?: 1
        val playbackMode = if (many > 1) PlaybackMode.WATER_FALL else PlaybackMode.SINGLE
        when (playbackMode) {
            PlaybackMode.SINGLE -> {
                val impressionsContainer = adsClient.skippableZones
                val targetZone = pickWeighted(impressionsContainer.first, impressionsContainer.second)
                if (targetZone != null) zones.add(targetZone)
            }

            PlaybackMode.WATER_FALL -> {
                val itr = adsClient.allZones.iterator()
                while (itr.hasNext()) {
                    val n = itr.next()
                    if (n.adType == RewardType.INTERSTITIAL_SKIPPABLE) {
                        zones.add(n)
                        if (zones.size == many) break
                    }
                }
            }
        }

        if (zones.size == 0) {
            zones.add(adsClient.firstSkippableZone())
            LoggerHolder.logger?.report(MonetizeException("zones size is 0. -> $zones"))
        }
        logInfo("loadInterstitialInUi() INTERSTITIAL_SKIPPABLE steps: $many -> zones: $zones")
        loadInterstitial3(zones, interstitialCountDown)
    }

    /**
     * Same head-first polling as showReward2, with three differences. Readiness is not gated by
     * loadingFlag. Success records the zone and counts the latch down instead of showing. On
     * exhaustion, onInterstitialFailed is called and the latch is not counted down here.
     */
    @Synchronized
    fun loadInterstitial3(zones: MutableList<MaioZone>, interstitialCountDown: CountDownLatch) {
        // Cleared first so showInterstitial cannot pick up a zone from an earlier load while this
        // one is still polling.
        currentPlacementId = null
        if (zones.isNotEmpty()) {
            val loadingMessage = "Interstitial loading[" + zones.size + "]..."
            val zone = zones.removeAt(0)
            logInfo(loadingMessage + " -> (" + zone + ")")
            val zoneId = zone.zoneId
            val s = System.nanoTime()
            CoroutineScope(Dispatchers.IO).launch {
                while (true) {
                    synchronized(this@UnityAdsNetwork) {
                        val now = System.nanoTime()
                        val dur = (now - s) / 1_000_000L
                        val placementState: UnityAds.PlacementState = UnityAds.getPlacementState(zoneId)
                        if (placementState == UnityAds.PlacementState.READY) {
                            // Set before countDown, so a thread released from the latch can read
                            // the zone id.
                            currentPlacementId = zoneId
                            logInfo("interstitial READY dur: " + dur + "ms while-thread countDown [" + currentPlacementId + "]")
                            computeLoadTimes(now)
                            interstitialCountDown.countDown()
                            return@launch
                        }
                        if (dur > 1000L) {
                            if (zones.isNotEmpty()) {
                                logInfo(" '-TIME_OUT:$dur" + "ms -> call loadInterstitial() recursively["
                                        + zones.size + "].")
                                // Each timeout consumes one more zone from the same list and
                                // restarts the one-second window.
                                loadInterstitial3(zones, interstitialCountDown)
                            } else {
                                logInfo(" '-TIME_OUT:$dur" + "ms -> call onInterstitialLoadFailure() (pre canPrepare() was called)")
                                onInterstitialFailed(networkName, zoneId, "TIME_OUT", null)
                            }
                            return@launch
                        }
                    } // end of synchronized
                    delay(100L)
                }
            }
        } else {
            logInfo("call onInterstitialLoadFailure() (zones size is " + zones.size + ") This is NOT supposed to be called!!")
            onInterstitialFailed(networkName, null, "NOT_SUPPOSED", null)
        }
    }

    override fun showInterstitial(activity: Activity) {
        // The id is read once, then readiness is rechecked under the lock, because a zone loaded
        // earlier may no longer be READY. A null id or a non-ready zone reports NOT_PREPARED
        // instead of showing.
        val interId = currentPlacementId
        synchronized(this) {
            if (interId == null || UnityAds.getPlacementState(interId) != UnityAds.PlacementState.READY) {
                logInfo("interstitial play failure [$interId]")
                onInterstitialShowFailed(networkName, interId, "NOT_PREPARED", null)
            } else {
                logInfo("interstitial showInterstitial [$interId]")
                reportShown(networkName, EntryPoint.CompleteLevel, interId, null)
                UnityAds.show(activity, interId, InterstitialShowListener(this, interId))
            }
        }
    }

}
