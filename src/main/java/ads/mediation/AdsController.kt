/*
 * Picks three ad networks for an activity, ranks them as Prime, Alt1 and Alt2, and moves
 * interstitial and rewarded ads down that chain when a network fails. At construction it fetches
 * remote config and chooses between the AdMob mediation set and a weighted waterfall parsed from
 * name:weight strings; AppFlags keeps the first controller's choice. The chosen adapters go into
 * adnMap, whose insertion order sets the three placements. Load and play failures come back
 * through the callbacks, which read currentInterstitial or currentReward and run each stored
 * Runnable fallback step at most once before reporting on the last network. loadInterstitial must
 * run before a load failure can fall back, and onResume and onPause toggle rewardAlive, which
 * gates reward fallback.
 */
package ads.mediation

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import ads.adapters.ChartboostAdapter
import ads.adapters.MaioAdapter
import ads.adapters.TapjoyRewardAdapter
import ads.adapters.UnityAdsNetwork
import ads.adapters.AdMobNetwork
import ads.adapters.AdMobAltNetwork
import ads.adapters.AdMobPrimeNetwork
import ads.adapters.AppLovinNetwork
import ads.adapters.BaseAdNetwork
import app.log.LogLevel
import app.prefs.AbstractSharedPref
import app.state.StateException
import app.logging.LoggerHolder
import app.util.DateFormatter
import app.state.Quadruple
import app.flags.AppFlags
import app.holder.BaseZoneFetcher
import app.holder.ConfigKey
import app.screen.SkipLevelTask
import com.talderix.MonetizeException
import com.applovin.sdk.AppLovinSdk
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Arrays
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every adapter built here receives this object twice in its constructor, so adapters can call
 * back into the failure, mute and logging methods below.
 */
class AdsController(private val activity: Activity, private val config: AdnConfig) : AdController,
    LogCallback {
    companion object {
        private const val TAG = "AdsController"
    }

    /**
     * Preference store holding the mute setting under muteAdsKey; muted is read from it once, when
     * the controller is built.
     */
    object MuteAdsPrefs : AbstractSharedPref("MuteAdsSharedPrefs")

    // ---- fetch config -------------------------------------------------------
    private val cexIntervalMinutes = ConfigKey("CEX", 6 * 60L)
    private val itvHours = ConfigKey("ITV", 12L)
    /**
     * Waterfall weight strings for the first and second interstitial and reward lists, as
     * comma-separated name:weight items. The default names admob with weight 0, which
     * parseAdnRatios keeps as 0 and buildWaterfallLists then drops.
     */
    private val interstitial1Config = ConfigKey("IS1", "admob:0,")
    private val interstitial2Config = ConfigKey("IS2", "admob:0,")
    private val reward1Config = ConfigKey("RW1", "admob:0,")
    private val reward2Config = ConfigKey("RW2", "admob:0,")
    /**
     * Fraction of sessions that get the mediation set instead of the waterfall. Init compares it
     * against a random draw, and the default 0 never arms mediation.
     */
    private val adMobMediationRatio = ConfigKey("AdMobMedRatio", 0f)
    /**
     * Per-game remote keys whose string values are handed to the matching adapter constructors;
     * the defaults are built from config.gameId.
     */
    private val gudPath = ConfigKey("GUD", "${config.gameId}_gud.txt")
    private val applovinPath = ConfigKey("LZD", "${config.gameId}_lzd.txt")
    private val unityadsPath = ConfigKey("UPD", "${config.gameId}_upd.txt")
    private val maioPath = ConfigKey("MRD", "${config.gameId}_mrd.txt")
    private val primeMediationPath =
        ConfigKey("AdMobMedPriGud", "${config.gameId}_mediation_prime_gud.txt")
    private val altMediationPath =
        ConfigKey("AdMobMedAltGud", "${config.gameId}_mediation_alt_gud.txt")

    // ---- mute ---------------------------------------------------------------
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Only the music stream is muted and restored around ads.
     */
    private val streamType = AudioManager.STREAM_MUSIC
    internal val muteAdsKey = "MuteAds"
    /**
     * Persisted user choice; while true, onAdShown mutes the stream and onAdFinished restores it.
     */
    internal var muted =
        MuteAdsPrefs.loadBoolean(activity, muteAdsKey, false)
    /**
     * True only while this class has itself muted the stream on API 23 and above. onAdFinished
     * checks it, so it never unmutes a stream the user had already muted before the ad.
     */
    private var mutedByVolume = false

    // -------------------------------------------------------------------------
    private val adnSuffix = "_adn"
    /**
     * Keyed by network name. Its insertion order at init decides which network becomes Prime, Alt1
     * and Alt2, and getAdn falls back to its earliest entries.
     */
    private val adnMap = LinkedHashMap<String, BaseAdNetwork>()
    private val interNames: Array<String> = Array(3) { "" }
    private val rewardNames: Array<String> = arrayOf("", "", "")
    private val adnList = config.adnList
    /**
     * Set at the end of init and again by attach. The failure callbacks and giveUpShowing read
     * them, so they must not be used before init has finished.
     */
    lateinit var primeAdn: BaseAdNetwork
    lateinit var alt1Adn: BaseAdNetwork
    lateinit var alt2Adn: BaseAdNetwork

    // ---- current state ------------------------------------------------------
    @JvmField
    var currentInterstitial = "Prime"
    /**
     * Placement names Prime, Alt1 and Alt2, for the interstitial above and for the reward here.
     * The failure callbacks switch on these strings and do nothing for any other value.
     */
    @JvmField
    var currentReward = "Prime"

    // ---- fallback -----------------------------------------------------------
    @JvmField var primeToAlt1InterstitialTask: Runnable? = null
    /**
     * One-shot fallback steps: each runs at most once and is then set to null. A null step means
     * that move is no longer available, so the failure goes to the current network's own error
     * handler.
     */
    @JvmField var alt1ToAlt2InterstitialTask: Runnable? = null
    @JvmField var primeToAlt1RewardTask: Runnable? = null
    @JvmField var alt1ToAlt2RewardTask: Runnable? = null

    // ---- config fetchers ----------------------------------------------------
    private val configFileName = "${config.sdkVersion}${config.gameId}_acp.txt"
    /**
     * File name chosen in init from the per-package country rules. It is prefixed with
     * config.sdkVersion for the fetcher and is shown in the log lines of updateConfigure.
     */
    private val configFileName2: String
    private val configFetcher: BaseZoneFetcher
    /**
     * Built from the separate configFileName. Init and updateConfigure ask it whether it matches
     * config.getTokenCache; a match removes maio from the waterfall and changes the mediation set.
     */
    private val appConfigStore: MaioCrashGuard

    /**
     * Set by onResume and cleared by onPause. While it is false, onRewardFailed reports the error
     * on the current network instead of falling back.
     */
    val rewardAlive = AtomicBoolean(false)
    /**
     * Last status passed to onConsentUpdated; it is kept only in this field.
     */
    private var consentStatus: ConsentStatus = ConsentStatus.UNKNOWN

    /**
     * Runs in a fixed order: config stores, the per-package file name, the remote fetch, the
     * mediation or waterfall decision, the network map and finally the three placements. The rest
     * of the class relies on all of these being set.
     */
    init {
        val startNano = System.nanoTime()
        // Resets the MaioPlayable singleton, so getInstance below evaluates playability again for
        // this controller.
        MaioPlayable.instance = null
        if (config.debugMode) {
            // In debug builds the debug mediation settings are also rebuilt from scratch on each
            // construction.
            MediationConfig.instance = null
        }
        appConfigStore = MaioCrashGuard(
            activity, configFileName, config.countryCode, config.gameId,
            config.debugMode
        )
        appConfigStore.flush(activity)
        // Default file name. A matching country rule below replaces it with a per-rule file:
        // gameId g1 and rule x2:pkg.a, with packageName pkg.a, give g1_adn_tx2.txt.
        var fileName = "${config.gameId}${adnSuffix}.txt"
        // Rules look like "<suffix>:<code>,<code>;<suffix>:<code>"
        val rawCountryCode = config.countryCode
        // Leading and trailing semicolons are stripped before splitting, so no empty rules appear
        // at the ends; blank rules in the middle are skipped below.
        val countryCode = rawCountryCode.trim().removePrefix(";").removeSuffix(";").split(";").toTypedArray()
        for (raw in countryCode) {
            if (raw.isBlank()) {
                continue
            }
            try {
                // A rule with no list after the colon makes parts[1] throw. The catch reports it
                // and the loop moves on to the next rule.
                val parts = raw.trim().removePrefix(":").removeSuffix(":").split(":").toTypedArray()
                val cc = parts[0]
                val list = parts[1].lowercase().trim().removePrefix(",").removeSuffix(",").split(",").toTypedArray()
                // Package names are compared in lower case, and the break makes the first matching
                // rule win.
                if (list.contains(config.packageName.lowercase())) {
                    fileName = "${config.gameId}${adnSuffix}_t$cc.txt"
                    break
                }
            } catch (t: Exception) {
                val error = MonetizeException("adsControllerAppConfigFile raw[$rawCountryCode] $t")
                LoggerHolder.logger?.report(error)
            }
        }
        logAssert("config file:$fileName")
        configFileName2 = fileName
        // The fetcher uses the same country code and game id as the crash guard, but reads the
        // per-package file.
        configFetcher = BaseZoneFetcher(
            activity, config.sdkVersion + configFileName2, config.countryCode, config.gameId
        )

        fetchAppConfig("init")

        val ratio = configFetcher.getFloat(adMobMediationRatio)
        // nextFloat is below 1, so the threshold stays below 0.99. A ratio of 0 never arms
        // mediation and 0.99 or more always does; a ratio of 0.5 arms it when the draw is below
        // about 0.505.
        var mdArmed = ratio > (DateFormatter.random.nextFloat() * 0.99f)
        // A debug build with debug mediation switched on always arms mediation, whatever the
        // ratio.
        if (config.debugMode && MediationConfig.getInstance(config.debugMode).mediationDebugEnabled) {
            MediationConfig.getInstance(config.debugMode)
            mdArmed = true
            logAssert(
                "[## AdDebug mediationArmed:$mdArmed]"
            )
        } else {
            logAssert(
                "[## RELEASE mediationRatio:$ratio -> mediationArmed:$mdArmed]"
            )
        }
        val armedLog = "adMobMediationArmed.set($mdArmed) | ${AppFlags.enabled} -> "
        // Only the first controller in the process stores its draw. Later controllers keep the
        // stored AppFlags.enabled, so the log shows both the new draw and the value actually in
        // force.
        if (!AppFlags.initialized.getAndSet(true)) {
            AppFlags.enabled = mdArmed
        }
        val now = System.currentTimeMillis()
        val startTime = AppFlags.startTime
        // The lifecycle log shows uptime formatted with the US locale and the process start time
        // in the Tokyo time zone.
        val timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        val lifeCycleLog = armedLog + AppFlags.enabled + " [Up:" +
                DateFormatter.formatDuration(Locale.US, now - startTime) + " from " +
                DateFormatter.formatDate(timeZone, startTime) + "(TYO)]"
        LoggerHolder.logger?.log(LogLevel.ASSERT, "MonetizeLifeCycleGlobal", lifeCycleLog)

        var adnNamesText = ""
        if (!AppFlags.enabled) {
            // waterfall
            val configs = updateConfigure(true)
            // Each list is shuffled by weight, so the network drawn first is random in proportion
            // to its weight.
            val waterfall = buildWaterfallLists(configs.first, configs.second, configs.third, configs.fourth)
            val sortedIs1 = sortByRatio(waterfall.first)
            val sortedIs2 = sortByRatio(waterfall.second)
            val sortedRw1 = sortByRatio(waterfall.third)
            val sortedRw2 = sortByRatio(waterfall.fourth)
            val adnNames = LinkedHashSet<String>()
            // The first drawn interstitial network and the first drawn reward network are taken
            // before any other, so both primary lists have their lead network in the map;
            // zero-weight entries are never taken.
            if (sortedIs1.isNotEmpty() && sortedIs1[0].second > 0) {
                adnNames.add(sortedIs1[0].first)
            }
            if (sortedRw1.isNotEmpty() && sortedRw1[0].second > 0) {
                adnNames.add(sortedRw1[0].first)
            }
            // The remaining slots, up to three, are filled from IS1, RW1, IS2 and RW2 in that
            // order, and the set skips names already taken. For example, IS1 drawn as admob:5,
            // applovin:1 and RW1 as unityads:3 give admob, unityads, applovin.
            for (entry in sortedIs1) {
                if (adnNames.size == 3) {
                    break
                }
                if (entry.second > 0) {
                    adnNames.add(entry.first)
                }
            }
            for (entry in sortedRw1) {
                if (adnNames.size == 3) {
                    break
                }
                if (entry.second > 0) {
                    adnNames.add(entry.first)
                }
            }
            for (entry in sortedIs2) {
                if (adnNames.size == 3) {
                    break
                }
                if (entry.second > 0) {
                    adnNames.add(entry.first)
                }
            }
            for (entry in sortedRw2) {
                if (adnNames.size == 3) {
                    break
                }
                if (entry.second > 0) {
                    adnNames.add(entry.first)
                }
            }
            // createAdn keys each entry by the adapter's networkName. This can differ from the
            // config name when an unknown name falls back to AppLovin.
            for (name in adnNames) {
                val created = createAdn(name)
                adnMap[created.first] = created.second
            }
            // When the lists named fewer than three networks, the map is topped up from
            // config.adnList in list order, skipping names already present.
            if (adnMap.size < 3) {
                val warning = MonetizeException("AdsController init warning. adsNames:$adnNames map:$adnMap")
                LoggerHolder.logger?.report(warning)
                // Fill up to three networks from the configured list
                for (name in adnList) {
                    if (!adnMap.containsKey(name)) {
                        val created = createAdn(name)
                        adnMap[created.first] = created.second
                        if (adnMap.size >= 3) {
                            break
                        }
                    }
                }
            }
            for (key in adnMap.keys) {
                adnNamesText = adnNamesText + key + ", "
            }
            logInfo("** applyToAdnMap(waterfall) ADN [ $adnNamesText]")
        } else {
            // mediation
            adnMap["admobmediationprime"] = AdMobPrimeNetwork(
                activity, config, this, this, configFetcher.getString(primeMediationPath)
            )
            // The mediation set always gets three entries. It is prime mediation plus maio and alt
            // mediation when maio is playable and the crash guard does not match; otherwise it is
            // prime mediation plus alt mediation and AppLovin.
            if (MaioPlayable.getInstance(activity, config).isPlayable &&
                !appConfigStore.isMaioMatched(config.getTokenCache)
            ) {
                adnMap["maio"] = MaioAdapter(activity, config, this, this, configFetcher.getString(maioPath))
                adnMap["admobmediationalt"] = AdMobAltNetwork(
                    activity, config, this, this, configFetcher.getString(altMediationPath)
                )
            } else {
                adnMap["admobmediationalt"] = AdMobAltNetwork(
                    activity, config, this, this, configFetcher.getString(altMediationPath)
                )
                adnMap["applovin"] = AppLovinNetwork(
                    activity, config, this, this, configFetcher.getString(applovinPath)
                )
            }
            for (key in adnMap.keys) {
                adnNamesText = adnNamesText + key + ", "
            }
            logInfo("** applyToAdnMap(mediation) ADN [ $adnNamesText]")
        }
        // Reading entries[2] needs at least three networks in the map, and map order sets Prime,
        // Alt1 and Alt2.
        val entries = adnMap.toList()
        primeAdn = entries[0].second
        alt1Adn = entries[1].second
        alt2Adn = entries[2].second
        primeAdn.placement = "Prime"
        alt1Adn.placement = "Alt1"
        alt2Adn.placement = "Alt2"

        val lastNano = System.nanoTime()
        val elapsedMs = (lastNano - startNano) / 1000000L
        logDebug("=== init debugMode:${config.debugMode} END:${elapsedMs}ms ===")
        if (config.debugMode) {
            // The advertising id lookup blocks and throws if called on the main thread, so it runs
            // on the IO dispatcher.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val adId = AdvertisingIdClient.getAdvertisingIdInfo(activity.applicationContext).id
                    logAssert("DEBUG AdId:$adId")
                    // The advertising id is added to AppLovin's test device list only when
                    // AppLovin is not one of this controller's networks. Any failure inside the
                    // try is logged with its stack trace.
                    if (!adnMap.containsKey("applovin")) {
                        val sdk = AppLovinSdk.getInstance(activity.applicationContext)
                        sdk.settings.setTestDeviceAdvertisingIds(listOf(adId))
                        val isTestDevice = sdk.settings.testDeviceAdvertisingIds.contains(adId)
                        logDebug("DEBUG AppLovin isTestDevice: $isTestDevice ${sdk.settings} ${Thread.currentThread()}")
                    }
                } catch (e: Exception) {
                    logError("DEBUG" + DateFormatter.stackTrace(e))
                }
                val id = DeviceIdHelper.getDeviceId(activity.applicationContext)
                logDebug("DEBUG consentId:$id")
            }
        }
    }

    /**
     * Restores sound one second after the ad ends, on an IO coroutine. On API 23 and above it
     * unmutes only what onAdShown muted; below 23 it always clears the stream mute.
     */
    override fun onAdFinished() {
        if (muted) {
            CoroutineScope(Job() + Dispatchers.IO).launch {
                delay(1000L)
                if (Build.VERSION.SDK_INT >= 23) {
                    if (mutedByVolume) {
                        audioManager.adjustStreamVolume(
                            streamType, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI
                        )
                        mutedByVolume = false
                    }
                } else {
                    @Suppress("DEPRECATION")
                    audioManager.setStreamMute(streamType, false)
                }
            }
        }
    }

    /**
     * Mutes the music stream when the user setting is on. On API 23 and above a stream that is
     * already muted is left alone and mutedByVolume stays false, so onAdFinished will not unmute
     * it. Every show sends an ADS_Setting event with the current mute flag.
     */
    override fun onAdShown() {
        if (muted) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!audioManager.isStreamMute(streamType)) {
                    mutedByVolume = true
                    audioManager.adjustStreamVolume(
                        streamType, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI
                    )
                }
            } else {
                @Suppress("DEPRECATION")
                audioManager.setStreamMute(streamType, true)
            }
        }
        val params: MutableMap<String, String> = LinkedHashMap()
        params["Mute"] = muted.toString()
        AdEventType.ADS_Setting.sendEvent(params)
    }

    /**
     * Handles a failure of the current reward network. While the activity is paused, the error
     * goes straight to the current network. While it is in front, Prime tries its Alt1 step and
     * then the Alt1-to-Alt2 step, Alt1 can only try Alt1-to-Alt2, and Alt2 always reports.
     */
    @Synchronized
    override fun onRewardFailed(message: String) {
        if (!rewardAlive.get()) {
            // Reward Video Is NOT ALIVE
            when (currentReward) {
                "Prime" -> {
                    primeAdn.showRewardError("Prime rewardAlive: false $message")
                }
                "Alt1" -> {
                    alt1Adn.showRewardError("Alt1 rewardAlive: false $message")
                }
                "Alt2" -> {
                    alt2Adn.showRewardError("Alt2 rewardAlive: false $message")
                }
            }
        } else {
            // Reward Video IS ALIVE
            when (currentReward) {
                "Prime" -> {
                    // currentReward changes before the task runs, so a failure reported from
                    // inside the task on the same thread lands on the new placement. The
                    // @Synchronized monitor is reentrant, so such a nested call does not deadlock.
                    var task = primeToAlt1RewardTask
                    if (task != null) {
                        // Fallback P->1
                        logInfo("reward ${primeAdn.networkName} $message fallback P->1 : ${alt1Adn.networkName}")
                        currentReward = "Alt1"
                        task.run()
                        primeToAlt1RewardTask = null
                        return
                    }
                    task = alt1ToAlt2RewardTask
                    if (task != null) {
                        // Fallback P->2
                        logInfo("reward ${primeAdn.networkName} $message fallback P->2 : ${alt2Adn.networkName}")
                        currentReward = "Alt2"
                        task.run()
                        alt1ToAlt2RewardTask = null
                        return
                    }
                    primeAdn.showRewardError("Prime $message")
                }
                "Alt1" -> {
                    val task = alt1ToAlt2RewardTask
                    if (task != null) {
                        // Fallback 1->2
                        logInfo("reward ${alt1Adn.networkName} $message fallback 1->2 : ${alt2Adn.networkName}")
                        currentReward = "Alt2"
                        task.run()
                        alt1ToAlt2RewardTask = null
                        return
                    }
                    alt1Adn.showRewardError("Alt1 $message")
                }
                "Alt2" -> {
                    alt2Adn.showRewardError("Alt2 $message")
                }
            }
        }
    }

    /**
     * A play failure loads the next network with a fresh latch, and a coroutine shows that network
     * once the latch is released; this path does not use the stored fallback steps. Alt2 has no
     * successor, so it reports the failure.
     */
    override fun onInterstitialPlayFailed() {
        logInfo("onInterstitialPlayFailed $currentInterstitial is failed to play.")
        when (currentInterstitial) {
            "Prime" -> {
                // load Alt1
                val latch = CountDownLatch(1)
                logInfo("interstitial load[C] Alt1 : ${alt1Adn.networkName}")
                // The placement moves before the load starts, so a load failure on Alt1 is routed
                // by onInterstitialLoadFailed to its Alt1 branch.
                currentInterstitial = "Alt1"
                alt1Adn.loadInterstitialAd(activity, latch)
                // latch.await has no timeout, so this coroutine holds a Default dispatcher thread
                // until the latch is counted down.
                CoroutineScope(Dispatchers.Default).launch {
                    awaitAlt1Load(latch)
                }
            }
            "Alt1" -> {
                // load Alt2
                val latch = CountDownLatch(1)
                logInfo("interstitial load[C] Alt2 : ${alt2Adn.networkName}")
                currentInterstitial = "Alt2"
                alt2Adn.loadInterstitialAd(activity, latch)
                CoroutineScope(Dispatchers.Default).launch {
                    awaitAlt2Load(latch)
                }
            }
            "Alt2" -> {
                // Last Interstitial
                alt2Adn.onInterstitialPlayFailed("Alt2")
            }
        }
    }

    /**
     * Handles a failure of the current interstitial load. Prime moves to Alt1 if that step is
     * still stored, otherwise straight to Alt2, and Alt1 can only move to Alt2. When no step is
     * left, that network's handler gets the failure with a note saying which step was missing.
     */
    @Synchronized
    override fun onInterstitialLoadFailed() {
        logInfo("onInterstitialLoadFailed $currentInterstitial is failed to load.")
        when (currentInterstitial) {
            "Prime" -> {
                // The Alt1 step built in loadInterstitial starts alt1Adn on the same latch, so a
                // later Alt1 failure comes back here with the Alt1 placement.
                var task = primeToAlt1InterstitialTask
                if (task != null) {
                    currentInterstitial = "Alt1"
                    task.run()
                    primeToAlt1InterstitialTask = null
                    return
                }
                task = alt1ToAlt2InterstitialTask
                if (task != null) {
                    currentInterstitial = "Alt2"
                    task.run()
                    alt1ToAlt2InterstitialTask = null
                    return
                }
                primeAdn.onInterstitialLoadFailed("Prime (Alt1,2 Task is null)")
            }
            "Alt1" -> {
                val task = alt1ToAlt2InterstitialTask
                if (task != null) {
                    currentInterstitial = "Alt2"
                    task.run()
                    alt1ToAlt2InterstitialTask = null
                    return
                }
                alt1Adn.onInterstitialLoadFailed("Alt1 (Alt2 Task is null)")
            }
            "Alt2" -> {
                // Last Interstitial
                alt2Adn.onInterstitialLoadFailed("Alt2")
                return
            }
        }
    }

    /**
     * Blocks until the latch is released, logs the wait in milliseconds, and then shows the Alt1
     * interstitial on the activity the controller was built with.
     */
    private inner class AwaitAlt1LoadTask(private val latch: CountDownLatch) {
        fun run() {
            val startNano = System.nanoTime()
            latch.await()
            val finishNano = System.nanoTime()
            val e = (finishNano - startNano) / 1000000L
            logInfo("onInterstitialPlayFailed ~ load ${alt1Adn.networkName} await: ${e}ms")
            alt1Adn.showInterstitial(activity)
        }
    }

    private inner class AwaitAlt2LoadTask(private val latch: CountDownLatch) {
        fun run() {
            val startNano = System.nanoTime()
            latch.await()
            val finishNano = System.nanoTime()
            val e = (finishNano - startNano) / 1000000L
            logInfo("onInterstitialPlayFailed ~ load ${alt2Adn.networkName} await: ${e}ms")
            alt2Adn.showInterstitial(activity)
        }
    }

    /**
     * These suspend wrappers only give the coroutines in onInterstitialPlayFailed something to
     * call; the blocking await inside them never suspends.
     */
    private suspend fun awaitAlt1Load(latch: CountDownLatch) {
        AwaitAlt1LoadTask(latch).run()
    }

    private suspend fun awaitAlt2Load(latch: CountDownLatch) {
        AwaitAlt2LoadTask(latch).run()
    }

    /**
     * Fills the three slots of adnNames with weighted picks and never uses a name twice. Names
     * missing from adnMap are first removed from both weight maps. Slot 0 draws from the
     * interstitial weights, then the reward weights; slots 1 and 2 draw from the reward weights,
     * then the interstitial weights.
     */
    fun pickAdnNames(
        adnNames: Array<String>, isRatios: List<Pair<String, Int>>,
        rwRatios: List<Pair<String, Int>>
    ) {
        // -------- RATIO VALIDATION --------
        var muIS1 = isRatios.toMap().toMutableMap()
        // Worked case: IS admob:3, applovin:1 and RW unityads:2, admob:1, all in adnMap. If slot 0
        // draws admob, admob is removed from both maps, slot 1 can only draw unityads, and slot 2
        // finds RW empty and takes applovin from IS.
        var muRW1 = rwRatios.toMap().toMutableMap()
        val missing: MutableSet<String> = LinkedHashSet()
        for (name in muIS1.keys) {
            if (!adnMap.containsKey(name)) {
                missing.add(name)
            }
        }
        for (name in muRW1.keys) {
            if (!adnMap.containsKey(name)) {
                missing.add(name)
            }
        }
        for (name in missing) {
            muIS1.remove(name)
            muRW1.remove(name)
        }

        // ----------
        // A: Prime-Interstitial
        var adnName = pickWeighted(muIS1)
        if (adnName == null) {
            adnName = pickWeighted(muRW1)
        }
        muIS1.remove(adnName)
        muRW1.remove(adnName)

        // B: Alt1-Interstitial
        var adnName2 = pickWeighted(muRW1)
        if (adnName2 == null) {
            adnName2 = pickWeighted(muIS1)
        }
        muIS1.remove(adnName2)
        muRW1.remove(adnName2)

        // C: Alt2-Interstitial
        var adnName3 = pickWeighted(muRW1)
        if (adnName3 == null) {
            adnName3 = pickWeighted(muIS1)
        }
        // ----------
        if (adnName == null || adnName2 == null || adnName3 == null) {
            logWarn("adapt null. Maybe so different between IS and RW. A:$adnName B:$adnName2 C:$adnName3")
        }
        // A slot left null takes the first network in adnMap whose name is not already in the
        // array. The check uses the array's current contents, including whatever the caller put
        // there, and if nothing qualifies the slot keeps its old value.
        if (adnName == null) {
            val entry = adnMap.entries.firstOrNull {
                !adnNames.contains(it.value.networkName)
            }
            if (entry != null) {
                adnNames[0] = entry.value.networkName
            }
        } else {
            adnNames[0] = adnName
        }
        if (adnName2 == null) {
            val entry = adnMap.entries.firstOrNull {
                !adnNames.contains(it.value.networkName)
            }
            if (entry != null) {
                adnNames[1] = entry.value.networkName
            }
        } else {
            adnNames[1] = adnName2
        }
        if (adnName3 == null) {
            val entry = adnMap.entries.firstOrNull {
                !adnNames.contains(it.value.networkName)
            }
            if (entry != null) {
                adnNames[2] = entry.value.networkName
            }
        } else {
            adnNames[2] = adnName3
        }
    }

    /**
     * Returns the IS1, IS2, RW1 and RW2 weight strings in that order. With debug mediation, the
     * debug config is returned as both IS1 and RW1, and the second lists are empty.
     */
    fun updateConfigure(isInit: Boolean): Quadruple<String, String, String, String> {
        val reason = if (isInit) "init" else "resume"
        if (config.debugMode && MediationConfig.getInstance(config.debugMode).mediationDebugEnabled) {
            // DEBUG config
            if (!config.debugMode) {
                throw MonetizeException("AdDebug has been applied to the release !!!")
            }
            val debugInterstitial = MediationConfig.getInstance(config.debugMode).mediationConfig
            MediationConfig.getInstance(config.debugMode)
            val debugReward = MediationConfig.getInstance(config.debugMode).mediationConfig
            MediationConfig.getInstance(config.debugMode)
            val ret = Quadruple(debugInterstitial, "", debugReward, "")
            logAssert("updateConfigure($reason) [### AdDebug init:${MediationConfig.instanceCount} ###] config:$ret")
            return ret
        }
        // Appending maio:0 works because parseAdnRatios keeps the last weight for a repeated name.
        // admob:3,maio:5 becomes admob:3,maio:5,maio:0, maio ends at 0, and buildWaterfallLists
        // then drops it from all four lists.
        if (appConfigStore.isMaioMatched(config.getTokenCache)) {
            // crash
            val ret =
                Quadruple(
                    configFetcher.getString(interstitial1Config) + ",maio:0",
                    configFetcher.getString(interstitial2Config) + ",maio:0",
                    configFetcher.getString(reward1Config) + ",maio:0",
                    configFetcher.getString(reward2Config) + ",maio:0"
                )
            logDebug("updateConfigure($reason) [### AdnCrashPrevent.maio $configFileName2 ###] config:$ret")
            return ret
        }
        // The same override applies when maio reports that it cannot play.
        if (!MaioPlayable.getInstance(activity, config).isPlayable) {
            // play error
            val ret =
                Quadruple(
                    configFetcher.getString(interstitial1Config) + ",maio:0",
                    configFetcher.getString(interstitial2Config) + ",maio:0",
                    configFetcher.getString(reward1Config) + ",maio:0",
                    configFetcher.getString(reward2Config) + ",maio:0"
                )
            logDebug("updateConfigure($reason) [### MaioPlayable(false) $configFileName2 ###] config:$ret")
            return ret
        }
        // normal
        val ret =
            Quadruple(
                configFetcher.getString(interstitial1Config),
                configFetcher.getString(interstitial2Config),
                configFetcher.getString(reward1Config),
                configFetcher.getString(reward2Config)
            )
        logDebug("updateConfigure($reason) [### normal $configFileName2 ###] config:$ret")
        return ret
    }

    /**
     * Starts a remote config fetch; the callback only logs the result. In debug builds the cache
     * expiration is 0, so every call fetches.
     */
    fun fetchAppConfig(reason: String) {
        // The CEX value is multiplied by 60 and floored at its default times 60, which is 21600. A
        // CEX of 60 gives 3600, raised to 21600, while 720 gives 43200.
        val cacheExpiration = if (config.debugMode) {
            0L
        } else {
            (configFetcher.getLong(cexIntervalMinutes) * 60L)
                .coerceAtLeast(cexIntervalMinutes.defaultValue * 60L)
        }
        configFetcher.fetch(activity, cacheExpiration) { didFetch: Boolean, fetched: Boolean ->
            logInfo("$reason ~ appConfig() didFetch:$didFetch fetched:$fetched")
        }
    }

    /**
     * Re-binds the three placements by name from adnNames. When a name is missing, the exclusions
     * keep it from resolving to a network already used for an earlier placement, if another
     * network is available.
     */
    fun attach(adnNames: Array<String>) {
        val primeName = adnNames[0]
        // -------- LOAD INITIAL ADN --------
        primeAdn = getAdn(primeName)
        alt1Adn = getAdn(adnNames[1], primeAdn.networkName)
        alt2Adn = getAdn(adnNames[2], primeAdn.networkName, alt1Adn.networkName)
        primeAdn.placement = "Prime"
        alt1Adn.placement = "Alt1"
        alt2Adn.placement = "Alt2"
        logInfo("attach() ${Arrays.toString(adnNames)} -> [P:${primeAdn.networkName}, A1:${alt1Adn.networkName}, A2:${alt2Adn.networkName}]")
    }

    /**
     * Weighted shuffle without replacement: each pass draws one name with pickWeighted and removes
     * it. With [admob:3, applovin:1], admob comes first with probability 3/4. Init passes only
     * lists from buildWaterfallLists, which hold positive weights.
     */
    fun sortByRatio(
        ratios: List<Pair<String, Int>>
    ): List<Pair<String, Int>> {
        val tempmap = ratios.toMap().toMutableMap()
        var count = 0
        val out = mutableListOf<Pair<String, Int>>()
        while (tempmap.isNotEmpty()) {
            val name = pickWeighted(tempmap)
            if (name != null) {
                val ratio = ratios.firstOrNull { it.first == name }
                if (ratio != null) {
                    out.add(ratio)
                    tempmap.remove(name)
                }
            }
            // The counter caps the loop at 102 passes. Entries that can never be drawn, such as
            // zero weights, keep tempmap non-empty until that cap is reached.
            if (count > 100) {
                break
            }
            count++
        }
        // If any entry was never drawn, the mismatch is reported and the whole input list is
        // appended after the drawn entries.
        if (ratios.size != out.size) {
            val message = "sortByRatio size mismatch $ratios -> $out"
            val error = MonetizeException(message)
            LoggerHolder.logger?.report(error)
            logError(message)
            out.addAll(ratios)
        }
        logDebug("sortByRatio $ratios -> $out")
        return out
    }

    /**
     * Returns the network keyed adnName. Failing that, it returns the first map entry whose
     * networkName is not excluded, and failing that, the first entry, reported as a
     * StateException. The map must hold at least one network.
     */
    fun getAdn(adnName: String, vararg exclude: String): BaseAdNetwork {
        val adn = adnMap[adnName]
        if (adn != null) {
            return adn
        } else {
            logWarn("getAdn() $adnName does NOT exist in $adnMap")
        }
        for (entry in adnMap) {
            val value = entry.value
            if (!exclude.contains(value.networkName)) {
                return value
            }
        }
        // FIRST ENTRY.
        val first = adnMap.toList()[0].second
        val message = "getAdn($adnName, ${exclude.contentToString()}) can't find. return: ${first.networkName}"
        LoggerHolder.logger?.report(StateException(message))
        return first
    }

    /**
     * Parses a comma-separated name:weight string into pairs sorted by weight, highest first;
     * count is only a label for the logs. With admob and applovin in adnList,
     * admob:3,other:2,applovin gives [admob:3, applovin:1], because other is not listed and
     * applovin has no weight, so it gets 1.
     */
    fun parseAdnRatios(
        count: String, rawData: String, adnList: Array<String>
    ): List<Pair<String, Int>> {
        val map = mutableMapOf<String, Int>()
        // Commas at the ends are removed first, and empty items from doubled commas are skipped.
        val rawData2 = rawData.trim().removePrefix(",").removeSuffix(",")
        for (pair in rawData2.split(",")) {
            if (pair.isEmpty()) {
                continue
            }
            val parts = pair.split(":").toTypedArray()
            val name = parts[0]
            var weight: Int
            try {
                // A missing weight throws an index error and a non-number throws a format error.
                // Both are reported, and the weight becomes 1.
                weight = parts[1].toInt()
            } catch (t: Exception) {
                logWarn("$count rawData: $rawData")
                LoggerHolder.logger?.report(t)
                weight = 1
            }
            if (adnList.contains(name)) {
                // Negative weights are clamped to 0 but kept, so buildWaterfallLists can see the
                // name and exclude it everywhere.
                if (weight <= 0) {
                    logInfo("$count avoid: $name")
                    weight = 0
                }
                // A repeated name overwrites its earlier weight, so the last one wins.
                map[name] = weight
            } else {
                logWarn("$count $name is NOT contained in adnList ${Arrays.toString(adnList)}")
            }
        }
        val ratios = map.entries.map { Pair(it.key, it.value) }.toMutableList()
        // mutableMapOf keeps insertion order and sortedWith is stable, so equal weights stay in
        // the order they appeared in the string.
        return if (ratios.size <= 1) {
            ratios
        } else {
            ratios.sortedWith(RatioComparator())
        }
    }

    /**
     * Orders pairs by weight, descending, by comparing o2 with o1.
     */
    class RatioComparator : Comparator<Pair<String, Int>> {
        override fun compare(o1: Pair<String, Int>, o2: Pair<String, Int>): Int {
            return o2.second.compareTo(o1.second)
        }
    }

    /**
     * Parses the four weight strings and removes any network weighted 0 in any list from all four.
     * When at least three distinct networks remain, the lists are returned as they are. Otherwise
     * each adnList network not yet in IS2 and not removed is added to IS2 with weight 1, and RW2
     * is padded the same way.
     */
    fun buildWaterfallLists(
        config1S: String, config2S: String, config3S: String,
        config4S: String
    ): Quadruple<MutableList<Pair<String, Int>>, MutableList<Pair<String, Int>>, MutableList<Pair<String, Int>>, MutableList<Pair<String, Int>>> {
        logInfo("IS1_Config:[$config1S] / IS2_Config:[$config2S]")
        val isRatios = parseAdnRatios("IS1", config1S, adnList)
        val isRatios2 = parseAdnRatios("IS2", config2S, adnList).toMutableList()
        logInfo(" -> IS1 $isRatios / IS2 $isRatios2")

        logInfo("RW1_Config:[$config3S] / RW2_Config:[$config4S]")
        val rwRatios = parseAdnRatios("RW1", config3S, adnList)
        val rwRatios2 = parseAdnRatios("RW2", config4S, adnList).toMutableList()
        logInfo(" -> RW1 $rwRatios / RW2 $rwRatios2")
        // A zero weight in one list excludes that network everywhere; this is how a maio:0 suffix
        // from updateConfigure takes maio out of the waterfall.
        val missingredAdn: MutableSet<String> = HashSet()
        for (entry in isRatios) {
            if (entry.second <= 0) {
                missingredAdn.add(entry.first)
            }
        }
        for (entry in isRatios2) {
            if (entry.second <= 0) {
                missingredAdn.add(entry.first)
            }
        }
        for (entry in rwRatios) {
            if (entry.second <= 0) {
                missingredAdn.add(entry.first)
            }
        }
        for (entry in rwRatios2) {
            if (entry.second <= 0) {
                missingredAdn.add(entry.first)
            }
        }
        // -------- REFINE
        val isRatiosOut = ArrayList<Pair<String, Int>>()
        val isRatios2Out = ArrayList<Pair<String, Int>>()
        val rwRatiosOut = ArrayList<Pair<String, Int>>()
        val rwRatios2Out = ArrayList<Pair<String, Int>>()
        val valid: MutableSet<String> = HashSet()
        for (entry in isRatios) {
            if (missingredAdn.contains(entry.first)) {
                continue
            }
            isRatiosOut.add(entry)
            valid.add(entry.first)
        }
        for (entry in isRatios2) {
            if (missingredAdn.contains(entry.first)) {
                continue
            }
            isRatios2Out.add(entry)
            valid.add(entry.first)
        }
        for (entry in rwRatios) {
            if (missingredAdn.contains(entry.first)) {
                continue
            }
            rwRatiosOut.add(entry)
            valid.add(entry.first)
        }
        for (entry in rwRatios2) {
            if (missingredAdn.contains(entry.first)) {
                continue
            }
            rwRatios2Out.add(entry)
            valid.add(entry.first)
        }
        // valid holds distinct names across all four lists, so a network listed in several lists
        // counts only once.
        if (valid.size >= 3) {
            logInfo(" '-> IS1 $isRatiosOut / IS2 $isRatios2Out")
            logInfo(" '-> RW1 $rwRatiosOut / RW2 $rwRatios2Out")
            return Quadruple(isRatiosOut, isRatios2Out, rwRatiosOut, rwRatios2Out)
        }
        // -------- RE-BALANCING
        val re = StringBuilder()
        // Worked case: adnList admob, applovin, unityads, maio; IS1 admob:3,maio:0; RW1 admob:2;
        // IS2 and RW2 empty. maio is removed and valid holds only admob, so IS2 and RW2 each get
        // admob:1, applovin:1, unityads:1 in adnList order.
        for (name in adnList) {
            if (!isRatios2.toMap().containsKey(name)) {
                if (!missingredAdn.contains(name)) {
                    isRatios2.add(Pair(name, 1))
                    re.append(name).append(":1,")
                }
            }
        }

        logWarn(" -> lack of adn. IS2 added [$re]")
        isRatiosOut.clear()
        isRatios2Out.clear()
        for (entry in isRatios) {
            if (!missingredAdn.contains(entry.first)) {
                isRatiosOut.add(entry)
            }
        }
        for (entry in isRatios2) {
            if (!missingredAdn.contains(entry.first)) {
                isRatios2Out.add(entry)
            }
        }

        // ----------
        re.setLength(0)
        // RW2 is padded the same way, checked against its own entries rather than IS2's.
        for (name in adnList) {
            if (!rwRatios2.toMap().containsKey(name)) {
                if (!missingredAdn.contains(name)) {
                    rwRatios2.add(Pair(name, 1))
                    re.append(name).append(":1,")
                }
            }
        }
        logWarn(" -> lack of adn. RW2 added [$re]")
        rwRatiosOut.clear()
        rwRatios2Out.clear()
        for (entry in rwRatios) {
            if (!missingredAdn.contains(entry.first)) {
                rwRatiosOut.add(entry)
            }
        }
        for (entry in rwRatios2) {
            if (!missingredAdn.contains(entry.first)) {
                rwRatios2Out.add(entry)
            }
        }
        logInfo(" '-> IS1 $isRatiosOut / IS2 $isRatios2Out")
        logInfo(" '-> RW1 $rwRatiosOut / RW2 $rwRatios2Out")
        return Quadruple(isRatiosOut, isRatios2Out, rwRatiosOut, rwRatios2Out)
    }

    /**
     * Maps a config name to a new adapter and returns it under the adapter's networkName, which
     * init uses as the adnMap key. An unknown name yields an AppLovin adapter; debug builds throw
     * instead, while release builds report the error and keep the adapter.
     */
    fun createAdn(raw: String): Pair<String, BaseAdNetwork> {
        val adn: BaseAdNetwork = when (raw) {
            "tapjoy" -> {
                TapjoyRewardAdapter(activity, config, this, this)
            }
            "unityads" -> {
                UnityAdsNetwork(
                    activity, config, this, this,
                    configFetcher.getString(unityadsPath)
                )
            }
            "maio" -> {
                MaioAdapter(
                    activity, config, this, this, configFetcher.getString(maioPath)
                )
            }
            "admob" -> {
                AdMobNetwork(
                    activity, config, this, this,
                    configFetcher.getString(gudPath)
                )
            }
            "applovin" -> {
                AppLovinNetwork(
                    activity, config, this, this,
                    configFetcher.getString(applovinPath)
                )
            }
            "chartboost" -> {
                // This adapter is built without the activity.
                ChartboostAdapter(config, this, this)
            }
            else -> {
                val internalAdn = AppLovinNetwork(
                    activity, config, this, this,
                    configFetcher.getString(applovinPath)
                )
                val message = "IMPOSSIBLE initiateAdsNetwork $raw -> ${internalAdn.networkName}"
                logError(message)
                val throwable = MonetizeException(message)
                if (config.debugMode) {
                    throw throwable
                }
                LoggerHolder.logger?.report(throwable)
                internalAdn
            }
        }
        return Pair(adn.networkName, adn)
    }

    /**
     * Drops the interstitial fallback steps, so a later load failure reports on the current
     * network instead of moving on. It also sends an ADS_InterstitialTimeUp event with the three
     * network names and the wait time given by the caller.
     */
    fun giveUpShowing(awaitTime: Long) {
        primeToAlt1InterstitialTask = null
        alt1ToAlt2InterstitialTask = null
        logInfo("Give up showing ads. IsAlt1Task, IsAlt2Task were set null.")
        val networkNames = primeAdn.networkName + "/" + alt1Adn.networkName + "/" + alt2Adn.networkName
        val params: MutableMap<String, String> = LinkedHashMap()
        params["NetworkNames"] = networkNames
        params["AwaitTime"] = awaitTime.toString()
        AdEventType.ADS_InterstitialTimeUp.sendEvent(params)
    }

    /**
     * Draws an integer from 0 until total and returns the first entry whose running sum exceeds
     * it. With admob:3, applovin:1 the total is 4: draws 0 to 2 give admob and 3 gives applovin,
     * so admob wins three times in four. An empty map also gives null.
     */
    private fun pickWeighted(ratios: Map<String, Int>): String? {
        // Weighted random choice; null when all weights are zero
        var total = 0
        for (number in ratios.values) {
            total += number
        }
        if (total > 0) {
            var count = 0
            val rnd = DateFormatter.random.nextInt(total)
            for (adn in ratios.entries) {
                val name = adn.key
                count += adn.value
                if (rnd < count) {
                    return name
                }
            }
        }
        return null
    }

    /**
     * Logs the adnMap keys and the interNames and rewardNames arrays at debug level.
     */
    fun logAdnState() {
        var s = ""
        for (key in adnMap.keys) {
            s = s + key + ", "
        }
        logDebug("** ADN    Map  [ $s]")
        logDebug("** inter- Name [P:${interNames[0]} A1:${interNames[1]} A2:${interNames[2]}]")
        logDebug("** reward Name [P:${rewardNames[0]} A1:${rewardNames[1]} A2:${rewardNames[2]}]")
    }

    /**
     * Each log helper does nothing while LoggerHolder has no logger.
     */
    private fun logAssert(message: String) {
        LoggerHolder.logger?.log(LogLevel.ASSERT, TAG, message)
    }

    private fun logDebug(message: String) {
        LoggerHolder.logger?.log(LogLevel.DEBUG, TAG, message)
    }

    private fun logError(message: String) {
        LoggerHolder.logger?.log(LogLevel.ERROR, TAG, message)
    }

    fun logInfo(message: String) {
        LoggerHolder.logger?.log(LogLevel.INFO, TAG, message)
    }

    private fun logWarn(message: String) {
        LoggerHolder.logger?.log(LogLevel.WARN, TAG, message)
    }

    /**
     * The network that the current interstitial is loaded on; a reward stops it first.
     */
    @JvmField
    var activeAdn: BaseAdNetwork? = null

    /**
     * Drops the interstitial that adn is loading: its fallback tasks are cleared, so a load failure
     * no longer moves the interstitial on to the next network while a reward plays.
     */
    fun stopAdNetwork(adn: BaseAdNetwork?) {
        if (adn == null) {
            return
        }
        logInfo("stopAdNetwork ${adn.networkName} interstitial:$currentInterstitial")
        // Clearing both steps affects load failures the same way as giveUpShowing, without sending
        // its event; the adn argument is used only for the log line.
        primeToAlt1InterstitialTask = null
        alt1ToAlt2InterstitialTask = null
        activeAdn = null
    }

    /**
     * Starts loading the level-complete interstitial on Prime. A failed load moves on to Alt1, then
     * Alt2 (onInterstitialLoadFailed), with the same latch, which counts down once one is ready.
     */
    @Synchronized
    fun loadInterstitial(activity: Activity): CountDownLatch {
        // This method and onInterstitialLoadFailed share this object's monitor. The steps are
        // stored before primeAdn.startLoad, so a failure reported during that call on the same
        // thread already finds them.
        val latch = CountDownLatch(1)
        currentInterstitial = "Prime"
        activeAdn = primeAdn
        // The steps capture this call's activity argument, not the constructor's, and move
        // activeAdn along with the placement.
        primeToAlt1InterstitialTask = Runnable {
            logInfo("interstitial load Alt1 : ${alt1Adn.networkName}")
            activeAdn = alt1Adn
            alt1Adn.startLoad(activity, latch)
        }
        alt1ToAlt2InterstitialTask = Runnable {
            logInfo("interstitial load Alt2 : ${alt2Adn.networkName}")
            activeAdn = alt2Adn
            alt2Adn.startLoad(activity, latch)
        }
        logInfo("interstitial load Prime : ${primeAdn.networkName}")
        primeAdn.startLoad(activity, latch)
        return latch
    }

    /**
     * The activity is in front: rewards may fall back to the next network, every network may show,
     * and each refreshes its config and resumes (AdMob preloads).
     */
    fun onResume(activity: Activity) {
        rewardAlive.set(true)
        fetchAppConfig("resume")
        // Each network has loadingFlag set before initialize. Its SkipLevelTask is posted to the
        // main looper, so when onResume is called on the main thread the task runs after this
        // method returns.
        val handler = Handler(Looper.getMainLooper())
        for (adn in adnMap.values) {
            adn.loadingFlag.set(true)
            adn.initialize(activity)
            handler.post(SkipLevelTask(adn, activity))
        }
    }

    fun onPause() {
        // From here on, reward failures no longer fall back, and every network's loadingFlag is
        // cleared.
        rewardAlive.set(false)
        for (adn in adnMap.values) {
            adn.loadingFlag.set(false)
        }
    }

    fun onConsentUpdated(activity: Activity, isEEA: Boolean, consentStatus: ConsentStatus) {
        this.consentStatus = consentStatus
        // Posted to the main looper, so every network gets the consent on the main thread whatever
        // thread calls this.
        val handler = Handler(Looper.getMainLooper())
        handler.post { for (adn in adnMap.values) adn.loadWithConsent(activity, isEEA, consentStatus) }
    }
}
