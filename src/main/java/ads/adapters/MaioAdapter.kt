/*
 * Adapts the maio SDK to the shared ad-network base class, choosing which maio zone to load from
 * weights held by a MaioRatioDelivery zone manager. Construction initializes the SDK and seeds
 * currentZone. Interstitial and reward loads re-check initialization, install a per-load listener
 * with MaioAds.setMaioAdsListener, and hand the waiting to InterstitialLoadWaiter or
 * RewardLoadWaiter on an IO coroutine. Both show paths fall back to the first zone that
 * findPreparedZone reports as showable. On failure they report to the base class and mark the
 * MaioPlayable instance invalid.
 */
package ads.adapters

import android.app.Activity
import android.content.Context
import com.talderix.MonetizeException
import com.google.ads.consent.ConsentStatus
import ads.mediation.AdController
import ads.mediation.AdnConfig
import ads.mediation.LogCallback
import ads.mediation.MaioPlayable
import ads.mediation.MaioRatioDelivery
import ads.mediation.MaioZone
import ads.mediation.RewardType
import app.logging.LoggerHolder
import app.log.LogLevel
import app.util.DateFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import jp.maio.sdk.android.FailNotificationReason
import jp.maio.sdk.android.MaioAds
import jp.maio.sdk.android.MaioAdsListenerInterface

/**
 * Besides the base-class arguments, it takes an activity, which builds the zone manager and runs
 * initSdk during construction, and a delivery file name passed through to MaioRatioDelivery.
 */
class MaioAdapter(activity: Activity, val config: AdnConfig, controller: AdController, logCallback: LogCallback, maioRatioDeliveryFile: String)
    : BaseAdNetwork("maio", config.handler, controller, logCallback,
        config.saveJewel, config.getLife, config.maxCount, config.testMode) {

    /**
     * config.taskFactory pairs the maio media id with the default zones.
     */
    internal val zoneManager: MaioRatioDelivery = MaioRatioDelivery(activity, config.sdkVersion,
            maioRatioDeliveryFile, config.countryCode, config.gameId, config.taskFactory.second)
    /**
     * The zone chosen by the last interstitial load; showInterstitial tries it first.
     */
    var currentZone: MaioZone
    /**
     * Set to true when initSdk finds a showable zone or when the SDK calls onInitialized, and
     * reset to false before each MaioAds.init.
     */
    var initialized = false

    /**
     * zoneManager is declared above, so it already exists when initSdk calls findPreparedZone.
     * currentZone gets its first value here.
     */
    init {
        initSdk(activity)
        currentZone = zoneManager.firstSkippableZone()
    }

    override fun initialize(context: Context) {
        // The zone fetch delay is 0 ms when strictThreading is true and 600 ms otherwise.
        val delay = if (strictThreading) 0L else 600L
        zoneManager.fetchZones(context, delay)
    }

    override fun loadWithConsent(activity: Activity, isInEea: Boolean, consentStatus: ConsentStatus) {
    }

    override fun loadInterstitialAd(activity: Activity, latch: CountDownLatch) {
        // まだinitされていない場合もあるので必須
        if (!initialized && initSdk(activity)) {
            logInfo("Interstitial NOT initialized yet. call onInterstitialLoadFailure()")
            onInterstitialFailed(networkName,null, "NOT_INIT", null)

            // ロード失敗
            MaioPlayable.getInstance(activity, config).markInvalid(activity)
            return
        }

        // The ratio weights the choice between the two types, and the chosen type decides which
        // zone list is drawn from next.
        val typeRatio = zoneManager.getInterstitialType()
        val zoneType = pickWeighted(arrayOf(RewardType.REWARD_NOT_SKIPPABLE, RewardType.INTERSTITIAL_SKIPPABLE), typeRatio)

        logInfo("loadInterstitialInUi() typeRatio: $typeRatio -> zoneType: $zoneType")

        // If the weighted pick yields null, the first skippable zone is used, so zone has a
        // non-null value from here on.
        var zone = if (zoneType == RewardType.REWARD_NOT_SKIPPABLE) {
            val zones = zoneManager.notSkippableZones
            val zone = pickWeighted(zones.first as Array<MaioZone>, zones.second as String)
            logInfo("loadInterstitialInUi() NOT_SKIPPABLE_ZONES ratio: ${zones.second as String} -> zone: ${zone?.zoneId}")
            zone
        } else {
            val zones = zoneManager.skippableZones
            val zone = pickWeighted(zones.first as Array<MaioZone>, zones.second as String)
            logInfo("loadInterstitialInUi() SKIPPABLE_ZONES ratio: ${zones.second as String} -> zone: ${zone?.zoneId}")
            zone
        } ?: zoneManager.firstSkippableZone()

        currentZone = zone
        logInfo("loadInterstitialInUi() $zone")

        // zone is read back from currentZone; the listener and the waiter both receive this value.
        zone = currentZone
        logInfo("interstitial load zone: $zone")
        val startMs = System.nanoTime()
        // The new listener replaces the one set earlier, so maio callbacks go to this load until
        // another listener is set.
        MaioAds.setMaioAdsListener(InterstitialAdListener(this, zone, activity))
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            InterstitialLoadWaiter(this@MaioAdapter, startMs, latch, zone, activity).run()
        }
    }

    override fun showInterstitial(activity: Activity) {
        val entryPoint = EntryPoint.CompleteLevel
        // currentZone is tried first. Otherwise any showable zone from findPreparedZone is used,
        // so the zone shown may differ from the one loaded.
        if (MaioAds.canShow(currentZone.zoneId)) {
            logInfo("interstitial show zone: $currentZone")
            reportShown(networkName,entryPoint,currentZone.zoneId,null)
            MaioAds.show(currentZone.zoneId)
        } else {
            val altZone = findPreparedZone("onShowInterstitial(alt)")
            if (altZone != null) {
                logInfo("interstitial show altZone: $altZone")
                reportShown(networkName,entryPoint,altZone.zoneId,null)
                MaioAds.show(altZone.zoneId)
            } else {
                logInfo("interstitial show altZone is null -> call onInterstitialFailure()")
                // The failure names currentZone's id, since no other zone was found.
                onInterstitialShowFailed(networkName,currentZone.zoneId,"NOT_PREPARED",null)
                MaioPlayable.getInstance(activity, config).markInvalid(activity)
            }
        }
    }

    override fun showJewelReward(activity: Activity) {
        loadReward(activity, IncentiveType.JEWEL)
    }

    override fun showLifeReward(activity: Activity) {
        loadReward(activity, IncentiveType.LIFE)
    }

    companion object {

        fun showReward(adapter: MaioAdapter, activity: Activity, zone: MaioZone, incentive: IncentiveType) {
            synchronized(adapter) {
                val entryPoint = when(incentive){
                    IncentiveType.JEWEL -> EntryPoint.Jewel
                    IncentiveType.LIFE -> EntryPoint.Life
                }
                if (MaioAds.canShow(zone.zoneId) && adapter.loadingFlag.get()) {
                    adapter.logInfo("reward show zone: $zone")
                    adapter.reportShown(adapter.networkName, entryPoint,zone.zoneId,null)
                    MaioAds.show(zone.zoneId)
                } else {
                    val altZone = adapter.findPreparedZone("onShowReward(alt)")
                    if (altZone != null && adapter.loadingFlag.get()) {
                        adapter.logInfo("reward show alt zone: $altZone")
                        adapter.reportShown(adapter.networkName, entryPoint,altZone.zoneId,null)
                        MaioAds.show(altZone.zoneId)
                    } else {
                        // The zone id is shortened by DateFormatter.abbreviate before it goes into
                        // the failure message.
                        val s = "ADS not loaded reward ${DateFormatter.abbreviate(zone.zoneId, 10, true)}"
                        adapter.logInfo("reward show altZone is null or activity is background -> onRewardLoadFailure($s)")
                        adapter.onRewardFailed(adapter.networkName,zone.zoneId,s,"NOT_PREPARED")

                        MaioPlayable.getInstance(activity, adapter.config).markInvalid(activity)
                    }
                }
            }
        }

        /**
         * Forwards th to the shared logger's report, doing nothing when no logger is set.
         */
        fun reportError(adapter: MaioAdapter, th: Throwable) {
            val tracker = LoggerHolder.logger
            tracker?.report(th)
        }
    }

    fun loadReward(activity: Activity, incentive: IncentiveType) {
        // まだinitされていない場合もあるので必須
        if (!initialized && initSdk(activity)) {
            val s = "Reward $incentive Maio NOT initialized yet."
            logInfo(s)
            onRewardFailed(networkName,null, s, "NOT_INIT")

            // ロード失敗
            MaioPlayable.getInstance(activity, config).markInvalid(activity)
            return
        }

        val zones = zoneManager.allZones

        // Takes the first entry of allZones with no weighting, so this indexing needs at least one
        // zone.
        val zone = zones[0]

        logInfo("loadReward($incentive) $zone")
        logInfo("reward load zone: $zone")
        val startMs = System.nanoTime()

        // Each load gets its own AtomicBoolean starting at false, held by its listener.
        MaioAds.setMaioAdsListener(RewardAdListener(this, zone, AtomicBoolean(false), incentive, activity))
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            RewardLoadWaiter(this@MaioAdapter,activity,startMs,zone, incentive).run()
        }
    }

    /**
     * Returns false without touching the SDK when any zone can already be shown. Otherwise it sets
     * test mode from strictThreading, clears initialized and calls MaioAds.init with the media id
     * from config.taskFactory.first, then returns true at once without waiting for onInitialized.
     */
    fun initSdk(activity: Activity): Boolean {
        val startMs1 = System.nanoTime()

        if (findPreparedZone("init") != null) {
            initialized = true
            logWarn("initSdk() No need to initialize.")
            return false
        }

        MaioAds.setAdTestMode(strictThreading)
        initialized = false
        logInfo("init maioAds will init.")
        MaioAds.init(activity, config.taskFactory.first, object : MaioAdsListenerInterface {

            override fun onChangedCanShow(zoneId: String, newValue: Boolean) {
                // Logs the zone's ad type code, or "-" when the zone manager does not know the id.
                val skippable = zoneManager.findZone(zoneId)?.adType?.code ?: "-"
                logInfo("onChangedCanShow(init) [$zoneId] skippable: $skippable canShow: ${if(newValue) "o" else "x"}")
            }

            override fun onOpenAd(zoneId: String) {
                logInfo("init 広告が表示されました $zoneId")
                // Open, start and finish events reaching this init listener are reported as
                // MonetizeException as well as logged.
                reportError(this@MaioAdapter, MonetizeException("init 広告が表示されました $zoneId"))
            }

            override fun onStartedAd(zoneId: String) {
                logInfo("init 広告の再生が開始されました $zoneId")
                reportError(this@MaioAdapter, MonetizeException("init 広告の再生が開始されました $zoneId"))
            }

            override fun onFinishedAd(playtime: Int, skipped: Boolean, rewardParam: Int, zoneId: String) {
                logInfo("init 広告の再生が終了しました skipped: $skipped")
                reportError(this@MaioAdapter, MonetizeException("init 広告の再生が終了しました $zoneId"))
            }

            override fun onClickedAd(zoneId: String) {
                logInfo("init 広告クリックされました")
            }

            override fun onClosedAd(zoneId: String) {
                logInfo("init 広告が閉じられました $zoneId")
            }

            override fun onFailed(reason: FailNotificationReason, zoneId: String) {
                logWarn("init 広告取得失敗 reason:[$reason] zone: $zoneId")
            }

            override fun onInitialized() {
                // This is the callback that marks the SDK ready when initSdk had to start it.
                initialized = true
                logInfo("init SDK準備完了 SDK Version ${MaioAds.getSdkVersion()}")
            }
        })

        // This covers only the time to issue the init call, not the wait until onInitialized.
        val initEndMs = (System.nanoTime() - startMs1) / 1000000
        logInfo("init END:${initEndMs}ms ${Thread.currentThread()}")
        return true
    }

    /**
     * Scans allZones in order and returns the first zone MaioAds.canShow accepts, or null; a null
     * description turns logging off. For example, with three zones where only index 1 is showable,
     * it logs "PREPARED [DESC:1/3 …]" and returns that zone.
     */
    @Synchronized
    fun findPreparedZone(description: String?): MaioZone? {
        val preparedFunction = if (description == null) null else "$description => preparedZone()"

        val zones = zoneManager.allZones

        for (index in zones.indices) {
            val zone = zones[index]
            if (MaioAds.canShow(zone.zoneId)) {
                preparedFunction?.let { logInfo("$it PREPARED [DESC:$index/${zones.size} $zone]") }
                return zone
            }
        }

        preparedFunction?.let { logInfo("$it Not prepared [DESC:${zones.size}]") }

        return null
    }

    /**
     * Logs at INFO under the tag "Maio"; nothing happens when no logger is set.
     */
    fun logInfo(message: String) {
        LoggerHolder.logger?.log(LogLevel.INFO, "Maio", message)
    }

    /**
     * Logs at WARN under the tag "Maio"; nothing happens when no logger is set.
     */
    fun logWarn(message: String) {
        LoggerHolder.logger?.log(LogLevel.WARN, "Maio", message)
    }

}
