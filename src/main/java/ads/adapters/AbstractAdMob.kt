/*
 * Loads and shows Google Mobile Ads interstitial, rewarded-interstitial and rewarded ads, and
 * picks ad units from the remote config held in adConfig. loadWithConsent chooses the AdRequest
 * that later loads use. loadInterstitialAd chooses IS or RIS from recent completion history and
 * builds a list of ad units. A loader then tries that list one unit per failure until an ad loads,
 * stores it in interstitialAd or rewardInterstitialAd, and counts down the caller's latch.
 * showInterstitial later shows whichever ad is stored, or a preloaded ad that onResume fetched on
 * its own timer, while rewarded ads are shown straight from their load callback.
 */
package ads.adapters

import ads.mediation.MaioZone
import ads.mediation.RewardType
import ads.mediation.DeviceIdHelper
import ads.mediation.AdController
import ads.mediation.CompletedLogTracker
import ads.mediation.AdnConfig
import ads.mediation.LogCallback
import ads.mediation.ZoneWaterfall
import ads.mediation.PlaybackMode
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.talderix.MonetizeException
import com.talderix.easysudokupro.R
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.log.LogLevel
import app.holder.BaseZoneFetcher
import app.holder.ConfigKey
import app.logging.LoggerHolder
import app.support2.ProgressMessageRunnable

/**
 * Subclasses supply the two AdRequest variants and the consent hook. Several fetcher fields are
 * handed to BaseAdNetwork as they stand.
 */
abstract class AbstractAdMob(
    context: Context,
    fetcher: AdnConfig,
    horizonCoreProvider: AdController,
    zoneValueProvider: LogCallback,
    configName: String,
    adMobCfg: Pair<Array<MaioZone>, () -> Deferred<Boolean>>,
    networkNameKey: String,
    logTag: String
) : BaseAdNetwork(
    networkNameKey,
    fetcher.handler,
    horizonCoreProvider,
    zoneValueProvider,
    fetcher.saveJewel,
    fetcher.getLife,
    fetcher.maxCount,
    fetcher.testMode
) {
    /**
     * first holds the zones that seed adConfig. second is invoked before each
     * rewarded-interstitial show, and its Deferred result is awaited and passed to
     * RewardInterstitialShowRunnable.
     */
    val adMobCfg: Pair<Array<MaioZone>, () -> Deferred<Boolean>> = adMobCfg
    val logTag: String = logTag
    /**
     * Every ratio, flag and zone list read in this class comes from this object, and initialize
     * calls its fetch.
     */
    val adConfig: ZoneWaterfall =
        ZoneWaterfall(
            context,
            fetcher.sdkVersion,
            configName,
            fetcher.countryCode,
            fetcher.gameId,
            logTag,
            adMobCfg.first
        )
    /**
     * Returned by resolveAdapterName when no name can be derived, including when the class name is
     * null.
     */
    val unknownAdapterName = "ND"
    /**
     * Used as the failure reason and exception message whenever checkTestDevice blocks a load or
     * show.
     */
    val TEST_DEVICE_WARNING = "Test device is not set up in debug mode !!"
    /**
     * Joined with INSTANCE_IS_NULL when showInterstitial expects a preloaded ad but finds none, so
     * this failure reads differently from the normal path's INSTANCE_IS_NULL.
     */
    val PRE_LOAD_PREFIX = "PRE_LOAD_"
    /**
     * Minimum gap between preload attempts in onResume; 1 minute becomes 60000 ms there.
     */
    val PRE_LOAD_INTERVAL_MINS = 1L
    /**
     * Cleared at the start of each loadInterstitialAd and set only when a preloaded ad is on hand.
     * showInterstitial reads it to pick the preload path.
     */
    val preLoadEnabledRequested = AtomicBoolean()
    /**
     * Evaluated once on first access and cached for the life of the instance, so later config
     * fetches do not change it.
     */
    val preLoadEnabled: Boolean by lazy {
        PreloadArmedCheck(this).invoke()
    }
    /**
     * Also computed once. onResume needs at least two entries here and then preloads only the
     * first.
     */
    val preLoadAdUnits: List<MaioZone> by lazy {
        PreloadAdUnitsProvider(this).invoke()
    }

    /**
     * Set by loadWithConsent and null until then; getAdRequest covers that case with
     * nonPersonalizedRequest.
     */
    private var adRequest: AdRequest? = null

    // final interstitial Result: Ad Obj or null
    var interstitialAd: InterstitialAd? = null
    /**
     * Filled by loadRewardInterstitial2 when an RIS loads. showInterstitial uses it only if
     * interstitialAd is null.
     */
    var rewardInterstitialAd: RewardedInterstitialAd? = null
    /**
     * Filled by loadRewarded and read by showReward3 from the same load callback.
     */
    var rewardAd: RewardedAd? = null

    /**
     * Set by the onResume preload callback and cleared when it is shown or when a preload fails.
     */
    var preloadedInterstitial: PreLoadedInterstitial? = null
    /**
     * Wall-clock time of the last preload attempt, not of the last success. It is reset to 0 after
     * a preloaded ad is shown, so the next onResume may preload at once.
     */
    var preLoadTime = 0L // [msec]

    /**
     * Used when consent is NON_PERSONALIZED or UNKNOWN, and by getAdRequest before loadWithConsent
     * has run.
     */
    abstract val nonPersonalizedRequest: AdRequest
    abstract val adRequestPersonalized: AdRequest
    /**
     * Called by loadWithConsent after adRequest has been chosen, so subclasses can pass the
     * consent choice on.
     */
    abstract fun applyConsent(
        activity: Activity, batchPresent: Boolean, status: ConsentStatus
    )

    /**
     * With strictThreading the cache expiration is 0. Otherwise it is the configured CEX times 60,
     * never below the default times 60. Example: the default 360 gives a floor of 21600, a
     * configured 100 is raised to 21600, and 720 gives 43200.
     */
    override fun initialize(context: Context) {
        val cacheExpiration = if (strictThreading) 0L else {
            val defaultSeconds = CACHE_EXPIRY.defaultValue * 60L
            (adConfig.getLong(CACHE_EXPIRY) * 60L).coerceAtLeast(defaultSeconds)
        }
        adConfig.fetch(context, cacheExpiration)
    }

    override fun loadWithConsent(
        activity: Activity, batchPresent: Boolean, status: ConsentStatus
    ) {
        // The when covers all three consent states, and only PERSONALIZED gets the personalized
        // request.
        adRequest = when(status) {
            ConsentStatus.PERSONALIZED -> adRequestPersonalized
            ConsentStatus.NON_PERSONALIZED -> nonPersonalizedRequest
            ConsentStatus.UNKNOWN -> nonPersonalizedRequest
        }
        this.applyConsent(activity, batchPresent, status)
        // Run here so that under strictThreading the device is registered as a test device and its
        // check message appears before any ad loads. The returned value is ignored.
        checkTestDevice(activity)
    }

    /**
     * pbxBeacon is counted down on two paths below: at once when a preloaded ad exists, or from
     * the load callback once an ad arrives.
     */
    override fun loadInterstitialAd(activity: Activity, pbxBeacon: CountDownLatch) {
        // A true result blocks loading. It means strictThreading is on and the device is not
        // recognised as a test device.
        if(checkTestDevice(activity)) {
            onInterstitialFailed(networkName, null, TEST_DEVICE_WARNING, getPlacementId())
            val exception = MonetizeException(TEST_DEVICE_WARNING)
            LoggerHolder.logger?.report(exception)
            return
        }

        // if preLoaded ad is available, no need to wait.
        preLoadEnabledRequested.set(false)
        // The flag was cleared just above and is set only when a preloaded ad exists.
        // showInterstitial reads it to decide whether to show the preloaded ad. The latch is
        // released at once because there is nothing to wait for.
        if(preloadedInterstitial != null) {
            preLoadEnabledRequested.set(true)
            logInfo("loadInterstitialInUi() preLoad count down CDL.")
            pbxBeacon.countDown()
            return
        }

        // Otherwise, fallback to normal loading scheme below
        if(preLoadEnabled) logInfo("preLoad was unsuccessful -> normal scheme")
        // Cleared before a new attempt, so showInterstitial cannot pick up an ad left from an
        // earlier load while this one is pending.
        interstitialAd = null
        rewardInterstitialAd = null

        // With RIS_ARMED off only IS is used. With it on, the type is drawn from the weights that
        // getInterstitialTypeRatio derives, and IS is used when the pick comes back null.
        val selectedType = if(
            adConfig.getBoolean(RIS_ARMED)
        ) {
            val types = arrayOf(
                AdType.IS, AdType.RIS
            )
            logInfo(
                "loadInterstitialInUi() RIS enable: true"
            )
            val typeRatio = getInterstitialTypeRatio(activity)
            val pickedType = pickWeighted(
                types,
                typeRatio
            )
            logInfo("loadInterstitialInUi() typeRatio: $typeRatio -> $pickedType")
            pickedType ?: AdType.IS
        } else {
            logInfo(
                "loadInterstitialInUi() RIS enable: false"
            )
            AdType.IS
        }

        val adUnits = mutableListOf<MaioZone>()
        when(selectedType) {
            AdType.IS -> {
                // parseIntRatio reads the IS_ZSR string, and a null result means 1. Any steps
                // above 1 switches to waterfall mode.
                val steps = parseIntRatio(
                    adConfig.getString(
                        INTERSTITIAL_ZSR_RATIO
                    )
                ) ?: 1
                val mode = if(steps > 1) PlaybackMode.WATER_FALL
                else PlaybackMode.SINGLE

                when(mode) {
                    PlaybackMode.SINGLE -> {
                        // pick a single ad unit by the configured ratio
                        val eligibleIds =
                            adConfig
                                .skippableZones
                        // skippableZones gives units and their weights. pickWeighted may return
                        // null, which leaves adUnits empty for the guard below to fill.
                        val appId = pickWeighted(
                            eligibleIds.first,
                            eligibleIds.second
                        )
                        appId?.let { adUnits.add(it) }
                    }
                    PlaybackMode.WATER_FALL -> {
                        val eligibleAdUnits = adConfig.allZones
                        // Takes the first `steps` units of the matching type, in adConfig.allZones
                        // order. If fewer exist, it takes all of them.
                        for(cachedAdUnit in eligibleAdUnits)
                            if(cachedAdUnit.adType == RewardType.INTERSTITIAL_SKIPPABLE) {
                                adUnits.add(cachedAdUnit)
                                if(adUnits.size == steps) break
                            }
                    }
                }
                // Makes sure the loader gets at least one unit: the first skippable zone is used
                // and the empty pick is reported.
                if(adUnits.size == 0) {
                    adUnits.add(adConfig.firstSkippableZone())
                    val exception = MonetizeException(
                        "adUnits size is 0. -> $adUnits"
                    )
                    LoggerHolder.logger?.report(exception)
                }

                logInfo(
                    "loadInterstitialInUi() INTERSTITIAL_SKIPPABLE steps: [$steps] -> adUnits: $adUnits"
                )
                val appContext: Context = activity.applicationContext
                // Loads with the application context rather than the activity. loadInterstitial2
                // consumes adUnits from the front.
                loadInterstitial2(appContext, adUnits, pbxBeacon)
            }
            AdType.RIS -> {
                // RIS_ZSR sets how many REWARDED_INTERSTITIAL units to try, in allZones order.
                // This path has no single weighted pick.
                val steps = parseIntRatio(
                    adConfig.getString(
                        RIS_ZSR_RATIO
                    )
                ) ?: 1
                for(cachedAdUnit in adConfig.allZones) {
                    if(cachedAdUnit.adType != RewardType.REWARDED_INTERSTITIAL) {
                        continue
                    }
                    adUnits.add(cachedAdUnit)
                    if(adUnits.size == steps) break
                }
                // With no RIS units configured, one IS load of the first skippable zone stands in,
                // so interstitialAd ends up set instead of rewardInterstitialAd.
                if(adUnits.size == 0) {
                    // alternative is skippableInterstitial
                    adUnits.add(adConfig.firstSkippableZone())
                    logInfo(
                        "loadInterstitialInUi() RIS alternative -> IS steps: [$steps] -> adUnits: $adUnits"
                    )
                    val appContext: Context = activity.applicationContext
                    loadInterstitial2(appContext, adUnits, pbxBeacon)
                    val exception = MonetizeException(
                        "REWARDED INTERSTITIAL adUnits size is 0. -> $adUnits (IS)"
                    )
                    LoggerHolder.logger?.report(exception)
                    return
                }
                logInfo(
                    "loadInterstitialInUi() REWARDED_INTERSTITIAL steps: [$steps] -> adUnits: $adUnits"
                )
                val appContext: Context = activity.applicationContext
                loadRewardInterstitial2(
                    appContext, adUnits, pbxBeacon
                )
            }
        }
    }

    // decides the IS:RIS ratio from the recent interstitial history
    private fun getInterstitialTypeRatio(activity: Activity): String {
        // History entries are read in iteration order. The loop counts a value as skippable when
        // it is even and as completed when it is positive.
        val history = CompletedLogTracker.getInstance(activity)
        val appConfig: BaseZoneFetcher = adConfig
        val builder = StringBuilder("getInterstitialTypeRatio() log: ")
        val configuredSize = appConfig.getInt(CompletedLogTracker.logCountKey)
        // The window of recent entries that are scored has a minimum of 4. Example: 6 entries with
        // a configured size of 4 give skipped = 2, so the first two entries are only logged in
        // parentheses and the last four are scored.
        val windowSize = if(configuredSize < 4) 4 else configuredSize
        // This is negative when there are fewer entries than the window. Every entry is then
        // scored, but the completion rate further down is forced to 1.0.
        val skipped = history.completedLog.size - windowSize
        var notSkippableInRow = 0
        var skippableCount = 0
        var completedCount = 0
        var lastCompleted = false
        var index = 0
        var lastSkippable = false
        var notCompletedInRow = 0
        for((key, value) in history.completedLog) {
            index++
            if(index <= skipped) {
                builder.append("(")
                builder.append(key)
                builder.append(":")
                builder.append(value)
                builder.append("),")
            } else {
                // Example: 2 is skippable and completed, 0 is skippable but not completed, and 1
                // and 3 are completed but not skippable.
                lastSkippable = value % 2 == 0
                lastCompleted = value > 0
                // Both run counters reset on a hit and grow on a miss, so after the loop they hold
                // the length of the trailing run of misses.
                if(lastSkippable) {
                    notSkippableInRow = 0
                } else {
                    notSkippableInRow++
                }
                if(lastCompleted) {
                    notCompletedInRow = 0
                } else {
                    notCompletedInRow++
                }
                // Only skippable entries feed the rate. skippableCount counts them, and
                // completedCount counts those of them that also completed.
                if(lastSkippable) {
                    if(lastCompleted) {
                        completedCount++
                    }
                    skippableCount++
                }
                builder.append(key)
                builder.append(":")
                builder.append(value)
                builder.append(",")
            }
        }
        val log = builder.toString()
        // The whole scan is written to the tracker's log first, so the decision lines below follow
        // it.
        history.log(log)
        // Decisions are made in order: the last entry, then the run counters, and only if none of
        // these returns does the completion rate pick a configured ratio string.
        if(lastCompleted) {
            // A last view that was both skippable and completed gives 0:1, or 1:0 when the reverse
            // key is set.
            if(lastSkippable) {
                if(!appConfig.getBoolean(CompletedLogTracker.reverseCpcvKey)) {
                    history.log("getInterstitialTypeRatio() last skippable & completed: true => set skippable (0:1)")
                    return "0:1"
                }
                history.log("getInterstitialTypeRatio() last skippable & completed: true => set not skippable (1:0) [REVERSE_CPCV]")
                return "1:0"
            }
            // The configured limit for not-skippable runs is raised to 2 if it is lower. A
            // trailing run that reaches it switches to 0:1.
            var limit = appConfig.getInt(CompletedLogTracker.notSkipCcKey)
            if(limit < 2) {
                limit = 2
            }
            if(notSkippableInRow >= limit) {
                history.log("getInterstitialTypeRatio() NotSkippable $notSkippableInRow times in a row => set skippable (0:1)")
                return "0:1"
            }
            history.log(
                "getInterstitialTypeRatio() NotSkippable $notSkippableInRow times in a row ( < config:$limit ) => through"
            )
        } else if(notCompletedInRow >= 2) {
            history.log("getInterstitialTypeRatio() NotCompleted twice in a row => set NotSkippable (1:0)")
            return "1:0"
        }
        // Example: scored values 0,2,3,0 end with a single not-completed view, so nothing returns
        // early. The skippable entries are 0,2,0, one of which completed, so the rate is 1/3,
        // about 0.33.
        val completionRate = if(skipped >= 0 && skippableCount >= 1) {
            completedCount.toFloat() / skippableCount
        } else {
            1.0f
        }
        history.log("getInterstitialTypeRatio() completionRate:$completedCount/$skippableCount = $completionRate")
        // A rate below the BC threshold picks type C, below AB picks B, and otherwise A. The
        // result is the raw config string that loadInterstitialAd passes to pickWeighted.
        return if(completionRate < appConfig.getFloat(CompletedLogTracker.thresholdBCKey)) {
            appConfig.getString(CompletedLogTracker.typeCKey)
        } else if(completionRate < appConfig.getFloat(CompletedLogTracker.thresholdABKey)) {
            appConfig.getString(CompletedLogTracker.typeBKey)
        } else {
            appConfig.getString(CompletedLogTracker.typeAKey)
        }
    }

    /**
     * Locked on the instance so two resumes cannot both pass the time check and start overlapping
     * preloads.
     */
    @Synchronized
    override fun onResume(activity: Activity) {
        if(!preLoadEnabled) return
        val timeNow = System.currentTimeMillis()
        val span = PRE_LOAD_INTERVAL_MINS * 60L * 1000L
        // At most one preload attempt per minute. preLoadTime is stamped before the load, so a
        // failed attempt also has to wait out the window.
        if(timeNow - preLoadTime < span) return
        preLoadTime = timeNow
        val appContext: Context = activity.applicationContext
        // When the test check blocks, the exception is reported and the preload is skipped.
        if(checkTestDevice(appContext)) {
            val exception = MonetizeException(
                TEST_DEVICE_WARNING
            )
            LoggerHolder.logger?.report(exception)
            return
        }
        val weightedIds = preLoadAdUnits
        // At least two preload units are required, and only the first one is loaded.
        if(weightedIds.size < 2) return
        val preLoaded = preloadedInterstitial
        // An existing preloaded ad is kept whatever its age; only its age in seconds is logged.
        if(preLoaded != null) {
            val secAgo = (timeNow - preLoaded.loadedAt) / 1000L
            val loadedAd = preLoaded.ad
            logInfo("preLoadInterstitial was pre-loaded ${secAgo}sec ago." +
                    "(${resolveAdapterName(loadedAd.responseInfo.mediationAdapterClassName)}/${resolveAdUnitId(loadedAd.adUnitId)})"
            )
            return
        }
        if(weightedIds.isEmpty()) return
        val adUnit = weightedIds[0]
        val start = System.nanoTime()
        logInfo("preLoadInterstitial load... ${adUnit.name}")
        val callback = object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd?) {
                synchronized(this) {
                    // -------- interstitial onAdLoaded occurs here --------
                    val mediationAdapterName =
                        ad?.responseInfo?.mediationAdapterClassName
                    val adapterName = resolveAdapterName(mediationAdapterName)
                    val adId = resolveAdUnitId(ad?.adUnitId)
                    // Elapsed load time in milliseconds, measured from the nanoTime taken before
                    // the request.
                    val elapsed = (System.nanoTime() - start) / 1_000_000
                    logInfo("preLoadInterstitial onAdLoaded($adapterName/$adId) dur: ${elapsed}ms")

                    // A null ad leaves no preload, so the next loadInterstitialAd takes the normal
                    // path.
                    preloadedInterstitial = if(ad != null) {
                        PreLoadedInterstitial(
                            System.currentTimeMillis(), ad
                        )
                    } else {
                        null
                    }
                }
            }

            @Synchronized
            override fun onAdFailedToLoad(
                loadAdError: LoadAdError?
            ) {
                // preLoadTime is not reset here, so the next attempt waits for the next one-minute
                // window.
                preloadedInterstitial = null
                logAdError(
                    "preLoadInterstitial onAdFailedToLoad",
                    loadAdError
                )
            }
        }
        // ---- pre load occurs here -------
        InterstitialAd.load(appContext, adUnit.zoneId, getAdRequest(), callback)
    }

    /**
     * LoadAdError is a subclass of AdError, so the runtime type picks the load or show code table.
     * A null error logs N/D and null fields.
     */
    fun logAdError(tag: String, loadAdError: AdError?) {
        val describe = if(loadAdError is LoadAdError)
            describeLoadError(loadAdError) else
                describeShowError(loadAdError)
        val domain = loadAdError?.domain
        val code = loadAdError?.code
        val message = loadAdError?.message
        val cause = loadAdError?.cause
        val details = "$tag reason:$describe {$message, $domain, $code, $cause}"
        logDebug(details)
    }

    /**
     * loadedAt is in wall-clock milliseconds and is used by onResume only to log the ad's age.
     */
    class PreLoadedInterstitial(
        var loadedAt: Long,
        var ad: InterstitialAd
    )

    /**
     * Subclasses may override this to attach a placement id to every success and failure report;
     * it is null by default.
     */
    open fun getPlacementId(): String? {
        return null
    }

    /**
     * Both entry points load a rewarded ad and show it once loaded. Only the reward type differs:
     * JEWEL here, LIFE in showLifeReward.
     */
    override fun showJewelReward(activity: Activity) {
        loadReward3(activity, IncentiveType.JEWEL)
    }

    override fun showLifeReward(activity: Activity) {
        loadReward3(activity, IncentiveType.LIFE)
    }

    /**
     * Tries in order: a preloaded ad when loadInterstitialAd flagged one, then interstitialAd,
     * then rewardInterstitialAd. If none is available it reports INSTANCE_IS_NULL.
     */
    override fun showInterstitial(context: Activity) {
        if(checkTestDevice(context)) {
            onInterstitialShowFailed(networkName, null, TEST_DEVICE_WARNING, getPlacementId())
            val exception = MonetizeException(TEST_DEVICE_WARNING)
            LoggerHolder.logger?.report(exception)
            return
        }

        // if preLoaded ad is available, no need to wait. just show ads.
        if(preLoadEnabledRequested.get()) {
            val preLoaded = preloadedInterstitial
            preLoaded?.apply {
                // Locks the adapter instance, the same lock onResume holds, so the show and the
                // clearing below do not interleave with a resume's preload check.
                synchronized(this@AbstractAdMob) {
                    val loadedAd = ad
                    val mediationAdapterName =
                        loadedAd.responseInfo.mediationAdapterClassName
                    val adapterName = resolveAdapterName(mediationAdapterName)
                    val adId = resolveAdUnitId(loadedAd.adUnitId)
                    logAssert(
                        "showInterstitialWithPreLoad($adapterName/$adId)"
                    )
                    val fullScreenContentCallback = InterstitialPreLoadCallback(
                        this@AbstractAdMob,
                        adapterName, adId,
                        context
                    )
                    // The callback is set before show so that dismissal and show-failure events
                    // reach InterstitialPreLoadCallback.
                    loadedAd.setFullScreenContentCallback(
                        fullScreenContentCallback
                    )
                    loadedAd.setImmersiveMode(true)

                    // reportShown runs before show, so the report does not wait on the show's
                    // outcome.
                    reportShown(
                        adapterName, EntryPoint.CompleteLevel,
                        adId,
                        getPlacementId()
                    )
                    loadedAd.show(context)
                    // preloaded interstitial was consumed
                    preloadedInterstitial = null
                    // Reset so the next onResume can preload again without waiting out the
                    // one-minute gap.
                    preLoadTime = 0L
                }
            }
            // The flag was set but no ad is held, for example after an earlier show consumed it.
            // The failure uses the PRE_LOAD_ prefix.
            if(preLoaded == null) {
                onInterstitialShowFailed(
                    networkName,
                    null,
                    "${PRE_LOAD_PREFIX}INSTANCE_IS_NULL",
                    getPlacementId()
                )
                val e = MonetizeException("mPreLoadedAd is null")
                LoggerHolder.logger?.report(e)
            }
            return
        }

        // A local copy, so the null check and the calls below see the same object even if a load
        // callback replaces the field.
        val interstitialAd = interstitialAd
        if(interstitialAd != null) {
            val adapterName = resolveAdapterName(
                interstitialAd.responseInfo.mediationAdapterClassName
            )
            val adId = resolveAdUnitId(interstitialAd.adUnitId)
            logAssert("showInterstitial($adapterName/$adId)")
            val callback =
                InterstitialCallback(
                    this,
                    adapterName,
                    adId,
                    context
                )
            // Paid-event listener. Its last argument is 0 here and 1 for rewarded ads.
            val dataTypeConfig = DataTypeConfig(
                this,
                adapterName,
                adId,
                0
            )
            interstitialAd.setFullScreenContentCallback(callback)
            interstitialAd.setOnPaidEventListener(dataTypeConfig)
            interstitialAd.setImmersiveMode(true)

            reportShown(
                adapterName, EntryPoint.CompleteLevel,
                adId,
                getPlacementId()
            )
            interstitialAd.show(context)
        } else {
            val rewardInterstitialAd = rewardInterstitialAd
            if(rewardInterstitialAd != null) {
                // The rewarded interstitial waits on the Deferred from adMobCfg.b inside a
                // coroutine. The result is then posted to mainHandler, so showing happens on that
                // handler's thread.
                CoroutineScope(Dispatchers.Default).launch {
                    // The supplier is invoked again on each show, so a new Deferred is awaited
                    // every time. Its Boolean reaches the runnable as the first argument.
                    val ready = adMobCfg.second.invoke().await()
                    mainHandler.post(
                        RewardInterstitialShowRunnable(
                            ready, this@AbstractAdMob, context, rewardInterstitialAd
                        )
                    )
                }
            } else {
                onInterstitialShowFailed(
                    networkName, null, "INSTANCE_IS_NULL", getPlacementId()
                )
            }
        }
    }

    /**
     * Called from the rewarded load callback, so the ad is shown as soon as it loads unless
     * loadingFlag is false.
     */
    private fun showReward3(activity: Activity, rewardType: IncentiveType) {
        synchronized(this) {
            val loadedAd = rewardAd
            loadedAd?.let {
                // Name and id are resolved before the flag check, so the background-failure report
                // can also name the unit.
                val adapterName = resolveAdapterName(it.responseInfo.mediationAdapterClassName)
                val adId = resolveAdUnitId(it.adUnitId)
                // When loadingFlag is false, the loaded ad is dropped and reported as
                // ACTIVITY_BACKGROUND instead of being shown.
                if(loadingFlag.get()) {
                    val detail = when(rewardType) {
                        IncentiveType.JEWEL -> EntryPoint.Jewel
                        IncentiveType.LIFE -> EntryPoint.Life
                    }
                    logAssert("showReward($adapterName/$adId)")
                    // Shared by RewardCallback and ReportClientIdListener, so both see whether the
                    // reward was earned.
                    val rewarded = AtomicBoolean(false)
                    val fullScreenContentCallback =
                        RewardCallback(
                            this, adapterName, adId, rewarded, detail, activity
                        )
                    val dataTypeConfig = DataTypeConfig(
                        this,
                        adapterName,
                        adId,
                        1
                    )
                    val onUserEarnedRewardListener =
                        ReportClientIdListener(
                            rewarded, this, adapterName, adId,
                            rewardType, activity, 0
                        )
                    it.setFullScreenContentCallback(
                        fullScreenContentCallback
                    )
                    it.setOnPaidEventListener(dataTypeConfig)
                    it.setImmersiveMode(true)
                    reportShown(
                        adapterName, detail, adId, getPlacementId()
                    )
                    it.show(activity, onUserEarnedRewardListener)
                } else {
                    rewardAd = null
                    logInfo("Ads failed to load. maybe user left the activity.")
                    onRewardFailed(
                        adapterName, adId,
                        "Ads failed to load. maybe user left the activity.",
                        "ACTIVITY_BACKGROUND", getPlacementId()
                    )
                }
            }
            // Reached when the load callback delivered a null ad.
            if(loadedAd == null) {
                logInfo("rewardedAd instance is null.")
                onRewardFailed(
                    networkName,
                    null, "rewardedAd instance is null.",
                    "INSTANCE_IS_NULL", getPlacementId()
                )
            }
        }
    }

    /**
     * Returns true only to block. Under strictThreading it registers this device's id as the only
     * test device, asks the AdRequest whether the device counts as a test device, and posts a
     * check message to the main thread. Without strictThreading it returns false and does nothing,
     * so callers go ahead.
     */
    fun checkTestDevice(context: Context): Boolean {
        if(strictThreading) {
            val id = DeviceIdHelper.getDeviceId(context)
            val devices = listOf(id)
            val testDeviceIds = ArrayList<String?>()
            testDeviceIds.clear()
            testDeviceIds.addAll(devices)
            val requestConfiguration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()
            // A global Mobile Ads SDK setting, replaced on every call.
            MobileAds.setRequestConfiguration(requestConfiguration)
            // Checked against getAdRequest, so the answer uses whichever request is current.
            val isTest = getAdRequest().isTestDevice(context)
            logDebug("isTestDevice: $isTest {$id}")
            val toast = "Admob Test: ${if(isTest) "OK" else "NG!!!"}"
            Handler(Looper.getMainLooper()).post(
                ProgressMessageRunnable(context, toast, 1)
            )
            // Inverted: a recognised test device returns false so callers continue.
            return !isTest
        } else return false
    }

    fun getAdRequest(): AdRequest {
        return adRequest ?: nonPersonalizedRequest
    }

    /**
     * Three known substrings are checked first; otherwise the name is split on dots. Example:
     * com.google.ads.mediation.sample.SampleAdapter contains the mediation prefix, so index 4
     * gives sample, while x.y.Z gives index 1, y. Too few parts or a null name give
     * unknownAdapterName.
     */
    fun resolveAdapterName(mediationAdapterName: String?): String {
        val adapterName =
            when {
                mediationAdapterName?.contains("adcolony") == true -> "adcolony"
                mediationAdapterName?.contains("applovin") == true -> "applovin"
                mediationAdapterName?.contains("unity") == true -> "unityads"
                else -> {
                    val parts = mediationAdapterName?.split(".")
                    if(mediationAdapterName?.contains(
                            "com.google.ads.mediation."
                        ) == true) {
                        parts?.getOrNull(4)
                    } else {
                        parts?.getOrNull(1)
                    }
                }
            }
        if(strictThreading) logAssert(
            "mediationAdapterClassName:$mediationAdapterName -> $adapterName"
        )
        return adapterName ?: unknownAdapterName
    }

    /**
     * Codes outside 0 to 4, or a null error, give N/D.
     */
    fun describeShowError(loadAdError: AdError?): String {
        var describe = "N/D"
        when(loadAdError?.code) {
            0 -> describe = "INTERNAL_ERROR"
            1 -> describe = "AD_REUSED"
            2 -> describe = "NOT_READY"
            3 -> describe = "APP_NOT_FOREGROUND"
            4 -> describe = "MEDIATION_SHOW_ERROR"
        }
        return describe
    }

    /**
     * Codes not listed here, such as 4 to 7, or a null error, give N/D.
     */
    fun describeLoadError(loadAdError: LoadAdError?): String {
        var describe = "N/D"
        when (loadAdError?.code) {
            0 -> describe = "INTERNAL_ERROR"
            1 -> describe = "INVALID_REQUEST"
            2 -> describe = "NETWORK_ERROR"
            3 -> describe = "NO_FILL"
            8 -> describe = "APP_ID_MISSING"
            10 -> describe = "REQUEST_ID_MISMATCH"
            9 -> describe = "MEDIATION_NO_FILL"
        }
        return describe
    }

    /**
     * Maps an SDK ad unit id back to its zone name in adConfig, so logs show names. An id that
     * adConfig does not know gives null.
     */
    fun resolveAdUnitId(adUnitId: String?): String? {
        if(adUnitId == null) {
            return null
        }
        val adUnit = adConfig.findZone(adUnitId)
        return adUnit?.name
    }

    /**
     * Loads the front unit of adUnits. The list is shared with the callback and shrinks by one per
     * attempt, so each failure retries with the next unit until none are left. Example: [A, B, C]
     * loads A; if A fails, B is tried with [C] left; if C also fails, onInterstitialFailed gets
     * C's error description.
     */
    @Synchronized
    fun loadInterstitial2(
        context: Context, adUnits: MutableList<MaioZone>, pbxBeacon: CountDownLatch
    ) {
        val start = System.nanoTime()
        // Cleared so that a show during loading finds nothing rather than an earlier ad.
        interstitialAd = null
        val interstitialLoadCallback = object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd?) {
                synchronized(this) {
                    interstitialAd = ad
                    val mediationAdapterName =
                        ad?.responseInfo?.mediationAdapterClassName
                    val adapterName = resolveAdapterName(mediationAdapterName)
                    // Reads the field just set, so this is the loaded ad's unit id resolved to a
                    // zone name.
                    val adId = resolveAdUnitId(interstitialAd?.adUnitId)
                    val end = System.nanoTime()
                    val elapsed = (end - start) / 1_000_000
                    logInfo(
                        "Interstitial onAdLoaded($adapterName/$adId) dur: ${elapsed}ms" +
                                " will show Interstitial Ads"
                    )
                    // Load times are recorded before the countdown releases the thread waiting on
                    // pbxBeacon.
                    computeLoadTimes(end)
                    pbxBeacon.countDown()
                }
            }

            @Synchronized
            override fun onAdFailedToLoad(loadAdError: LoadAdError?) {
                interstitialAd = null
                logAdError("Interstitial onAdFailedToLoad()", loadAdError)
                // The recursive call removes the next unit itself, so the recursion depth is
                // bounded by the list size.
                if(adUnits.isNotEmpty()) {
                    logInfo(
                        " '-call loadInterstitial() recursively[${adUnits.size}]."
                    )
                    loadInterstitial2(
                        context,
                        adUnits,
                        pbxBeacon
                    )
                } else {
                    val detail = describeLoadError(loadAdError)
                    logInfo(" '-call onInterstitialLoadFailure() $detail adUnits is empty")
                    onInterstitialFailed(
                        networkName, null,
                        detail, getPlacementId()
                    )
                }
            }
        }
        // The else branch runs only if the caller passes an empty list; loadInterstitialAd always
        // adds at least one unit.
        if(adUnits.isNotEmpty()) {
            val loading = "Interstitial loading[${adUnits.size}]..."
            // removeAt(0) changes the caller's list, which is how the callback's isNotEmpty test
            // knows whether another unit remains.
            val adUnit = adUnits.removeAt(0)
            logInfo("$loading -> ($adUnit)")
            InterstitialAd.load(
                context,
                adUnit.zoneId,
                getAdRequest(), interstitialLoadCallback
            )
        } else {
            logInfo(
                " '-call onInterstitialLoadFailure() adUnits is empty. This is NOT supposed to be called!!"
            )
            onInterstitialFailed(
                networkName, null,
                "NOT_SUPPOSED", getPlacementId()
            )
        }
    }

    /**
     * Builds the rewarded unit list the same way the IS path does, but from RW_ZSR,
     * notSkippableZones and REWARD_NOT_SKIPPABLE units. It then hands off to loadRewarded, whose
     * callback shows the ad.
     */
    fun loadReward3(activity: Activity, rewardType: IncentiveType) {
        if(checkTestDevice(activity)) {
            onRewardFailed(
                networkName, null,
                TEST_DEVICE_WARNING, TEST_DEVICE_WARNING, getPlacementId()
            )
            val exception = MonetizeException(TEST_DEVICE_WARNING)
            LoggerHolder.logger?.report(exception)
            return
        }
        // Cleared before the new waterfall starts, and loadRewarded clears it again before each
        // attempt.
        rewardAd = null
        val adUnits = mutableListOf<MaioZone>()
        val steps = parseIntRatio(
            adConfig.getString(
                REWARD_ZSR_RATIO
            )
        ) ?: 1
        val mode = if(steps > 1) PlaybackMode.WATER_FALL
        else PlaybackMode.SINGLE

        when(mode) {
            PlaybackMode.SINGLE -> {
                // pick a single ad unit by the configured ratio
                val eligibleIds =
                    adConfig
                        .notSkippableZones
                val appId = pickWeighted(
                    eligibleIds.first,
                    eligibleIds.second
                )
                appId?.let { adUnits.add(it) }
            }
            PlaybackMode.WATER_FALL -> {
                val eligibleAdUnits = adConfig.allZones
                for(cachedAdUnit in eligibleAdUnits)
                    if(cachedAdUnit.adType ==
                        RewardType.REWARD_NOT_SKIPPABLE) {
                        adUnits.add(cachedAdUnit)
                        if(adUnits.size == steps) break
                    }
            }
        }
        // Makes sure there is at least one unit by taking the first not-skippable zone, and
        // reports the empty pick.
        if(adUnits.size == 0) {
            adUnits.add(adConfig.firstNotSkippableZone())
            val exception = MonetizeException(
                "adUnits size is 0. -> $adUnits"
            )
            LoggerHolder.logger?.report(exception)
        }

        logInfo(
            "loadReward($rewardType) REWARD_NOT_SKIPPABLE steps: [$steps]" +
                    " -> adUnits: $adUnits"
        )
        loadRewarded(activity, rewardType, adUnits)
    }

    /**
     * The same one-unit-per-attempt waterfall as loadInterstitial2, but with the activity as
     * context, and success shows the ad instead of counting down a latch.
     */
    @Synchronized
    fun loadRewarded(
        c: Activity, d: IncentiveType,
        e: MutableList<MaioZone>
    ) {
        val start = System.nanoTime()
        rewardAd = null
        // For the Prime placement a progress message is posted before each attempt. n is computed
        // before the unit is removed, so with 4 units the messages read 25, 33, 50 and then 100 as
        // the list shrinks.
        if(placement == "Prime") {
            val n = (1.0f / e.size * 100).toInt()
            val toast = "${c.getString(R.string.libs_loading)}$n"
            Handler(Looper.getMainLooper()).post(
                ProgressMessageRunnable(c, toast, 0)
            )
        }
        val rewardedLoadCallback = object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd?) {
                synchronized(this) {
                    // Stored first so that showReward3, called below, finds it.
                    rewardAd = ad
                    val mediationAdapterName =
                        ad?.responseInfo?.mediationAdapterClassName
                    val adapterName = resolveAdapterName(mediationAdapterName)
                    val adId = resolveAdUnitId(rewardAd?.adUnitId)
                    val end = System.nanoTime()
                    val elapsed = (end - start) / 1_000_000
                    logInfo(
                        "Reward onAdLoaded($adapterName/$adId) dur: ${elapsed}ms" +
                                " will show Reward Ads"
                    )
                    // Show times are recorded, then showReward3 runs inside this same callback, so
                    // loading and showing happen back to back.
                    computeShowTimes(end)
                    showReward3(
                        c,
                        d
                    )
                }
            }

            @Synchronized
            override fun onAdFailedToLoad(
                loadAdError: LoadAdError?
            ) {
                rewardAd = null
                logAdError("Reward onAdFailedToLoad()", loadAdError)

                // On failure the next unit is tried. When none remain, the last error's
                // description becomes the failure reason.
                if(e.isNotEmpty()) {
                    logInfo(
                        " '-call loadReward() recursively[${e.size}]."
                    )
                    loadRewarded(c, d, e)
                } else {
                    val detail = describeLoadError(loadAdError)
                    logInfo(" '-call onRewardLoadFailure() $detail adUnits is empty")
                    onRewardFailed(
                        networkName,
                        null,
                        "Ads failed to load. $detail",
                        detail, getPlacementId()
                    )
                }
            }
        }
        // The else branch runs only when a caller passes an empty list; loadReward3 never does.
        if(e.isNotEmpty()) {
            val loading = "Reward loading[${e.size}]..."
            val adUnit = e.removeAt(0)
            logInfo("$loading -> ($adUnit)")
            RewardedAd.load(c, adUnit.zoneId,
                    getAdRequest(), rewardedLoadCallback)
        } else {
            logInfo(
                " '-call onRewardLoadFailure() adUnits is empty. This is NOT supposed to be called!!"
            )
            onRewardFailed(
                networkName, null,
                "adUnits is empty", "NOT_SUPPOSED", getPlacementId()
            )
        }
    }

    /**
     * The RIS form of loadInterstitial2: the same waterfall over adUnits, storing into
     * rewardInterstitialAd and counting down pbxBeacon on success. When the units run out it
     * raises onInterstitialFailed, not a reward failure.
     */
    @Synchronized
    fun loadRewardInterstitial2(
        context: Context, adUnits: MutableList<MaioZone>, pbxBeacon: CountDownLatch
    ) {
        val start = System.nanoTime()
        rewardInterstitialAd = null
        val interstitialAdLoadCallback = object : RewardedInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedInterstitialAd?) {
                synchronized(this) {
                    // Stored before the countdown, so the thread released by pbxBeacon sees the ad
                    // when it calls showInterstitial.
                    rewardInterstitialAd = ad
                    val mediationAdapterName =
                        ad?.responseInfo?.mediationAdapterClassName
                    val adapterName = resolveAdapterName(mediationAdapterName)
                    val adId = resolveAdUnitId(rewardInterstitialAd?.adUnitId)
                    val end = System.nanoTime()
                    val elapsed = (end - start) / 1_000_000
                    logInfo(
                        "R-Interstitial onAdLoaded($adapterName/$adId) dur: ${elapsed}ms" +
                                " will show R-Interstitial Ads"
                    )
                    computeLoadTimes(end)
                    pbxBeacon.countDown()
                }
            }

            @Synchronized
            override fun onAdFailedToLoad(loadAdError: LoadAdError?) {
                rewardInterstitialAd = null
                logAdError("R-Interstitial onAdFailedToLoad()", loadAdError)

                if(adUnits.isNotEmpty()) {
                    logInfo(
                        " '-call loadRewardInterstitial() recursively[${adUnits.size}]."
                    )
                    loadRewardInterstitial2(
                        context, adUnits, pbxBeacon
                    )
                } else {
                    val detail = describeLoadError(loadAdError)
                    logInfo(" '-call onInterstitialLoadFailure() $detail adUnits is empty")
                    onInterstitialFailed(
                        networkName, null,
                        detail, getPlacementId()
                    )
                }
            }
        }
        if(adUnits.isNotEmpty()) {
            val loading = "R-Interstitial loading[${adUnits.size}]..."
            val adUnit = adUnits.removeAt(0)
            logInfo("$loading -> ($adUnit)")
            RewardedInterstitialAd.load(
                context,
                adUnit.zoneId,
                getAdRequest(), interstitialAdLoadCallback
            )
        } else {
            logInfo(
                " '-call onInterstitialLoadFailure() adUnits is empty. This is NOT supposed to be called!!"
            )
            onInterstitialFailed(
                networkName, null,
                "NOT_SUPPOSED", getPlacementId()
            )
        }
    }

    /**
     * The three log helpers differ only in level, and each does nothing while LoggerHolder.logger
     * is null.
     */
    fun logDebug(format: String) {
        val priority = LogLevel.DEBUG
        LoggerHolder.logger?.log(priority, logTag, format)
    }

    fun logInfo(format: String) {
        val priority = LogLevel.INFO
        LoggerHolder.logger?.log(priority, logTag, format)
    }

    fun logAssert(format: String) {
        val priority = LogLevel.ASSERT
        LoggerHolder.logger?.log(priority, logTag, format)
    }

    /**
     * loadInterstitialAd maps IS to INTERSTITIAL_SKIPPABLE zones and RIS to REWARDED_INTERSTITIAL
     * zones.
     */
    enum class AdType {
        IS, RIS
    }

    companion object {
        /**
         * Config keys with their defaults. initialize multiplies CEX by 60, and the ZSR strings go
         * through parseIntRatio to give the number of waterfall steps.
         */
        @JvmField
        val CACHE_EXPIRY = ConfigKey<Long>("CEX", 360L)
        @JvmField
        val INTERSTITIAL_ZSR_RATIO = ConfigKey<String>("IS_ZSR", "1:1,")
        @JvmField
        val REWARD_ZSR_RATIO = ConfigKey<String>("RW_ZSR", "1:1,")
        @JvmField
        val RIS_ARMED =
            ConfigKey<Boolean>("RIS_ARMED", false)
        @JvmField
        val RIS_ZSR_RATIO = ConfigKey<String>("RIS_ZSR", "1:1")
        @JvmField
        val PLI_RATIO_CONFIG = ConfigKey<Float>("PLI_RATIO", 0.0f)
    }

}
