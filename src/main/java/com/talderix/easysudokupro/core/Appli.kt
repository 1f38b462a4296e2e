/*
 * On creation, Appli checks for missing required splits, installs a crash handler, wires up the
 * logging and analytics bridges, and starts loading PlayData, PropertyData and PuzzleData on a
 * three-thread pool. The await methods block their caller until the matching future yields a
 * value, then cache it so later calls return at once. The companion's log provider reads those
 * caches to build a summary without waiting. onCreate times each startup phase and reports when
 * the total exceeds ANR_TIME.
 */
package com.talderix.easysudokupro.core

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build

import com.talderix.ANRException
import com.talderix.MyException
import com.talderix.MyFatalException
import com.talderix.firebase.FirebaseIdService

import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory

import h.a.o0

import j.n.f

import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

import com.shared.analytics.Analytics
import com.shared.app.BuildFlags
import com.shared.app.data.PlayData
import com.shared.app.data.PuzzleData
import com.shared.app.property.PropertyData
import com.shared.app.provider.AppProvider
import com.shared.app.setup.AppSetup
import com.shared.app.startup.StartupTask
import com.shared.diagnostics.prerelease.PreReleaseDiagnostics
import com.shared.install.InstallInfo
import com.shared.log.LogInfoProvider
import com.shared.log.Logger
import com.shared.logbridge.LogRelay
import com.shared.monetization.ads.AdsController
import com.shared.monetization.survey.TheoremReachManager
import com.shared.priority.LogPriority
import com.shared.referrer.store.InstallReferrerStore
import com.shared.registry.Registry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class Appli : f() {

    /**
     * Each construction overwrites the companion instance, so getInstance returns this object
     * rather than building its own.
     */
    init {
        instance = this
    }


    /**
     * Captured once at construction and used only in the side-load report.
     */
    val locale: Locale = Locale.getDefault()

    /**
     * These stay null until the matching await call stores a non-null future result; onCreate
     * resets them to null.
     */
    private var playData: PlayData? = null
    private var propertyData: PropertyData? = null
    private var puzzleData: PuzzleData? = null

    /**
     * Assigned only in onCreate; until then an await call gets null from the missing future and
     * keeps polling every 50 ms.
     */
    private var playDataFuture: Future<PlayData?>? = null
    private var propertyDataFuture: Future<PropertyData?>? = null
    private var puzzleDataFuture: Future<PuzzleData?>? = null

    lateinit var adsController: AdsController
    lateinit var theoremReach: TheoremReachManager

    var startTimeMillis: Long = 0

    /**
     * True only once awaitPlayData has cached a result, not merely when the future is done, so
     * logConfig can check it without blocking.
     */
    val isPlayDataReady: Boolean
        get() = playData != null

    val isPropertyDataReady: Boolean
        get() = propertyData != null


    /**
     * Also runs in the missing-splits branch and in every await failure path, so Logger and
     * AppSetup are set up even when onCreate stops early.
     */
    fun initServices() {
        Logger.setUp(this@Appli, true)

        AppSetup.initialize(this, true)

        logInfo("Install Time UTC:" + InstallInfo.getInstallTimeUtc(applicationContext))
    }

    /**
     * The wait is logged in milliseconds as a nanoTime difference divided by 1,000,000, so
     * 250,000,000 ns is logged as "PlayData wait:250ms".
     */
    fun awaitPlayData(): PlayData {
        val loaded = playData
        if (loaded != null) {
            return loaded
        }
        val start = System.nanoTime()

        try {
            while (true) {
                val result = playDataFuture?.get()
                playData = result
                if (result != null) {
                    logInfo("PlayData wait:" + (System.nanoTime() - start) / 1000000 + "ms")
                    return result
                }

                // Reached only when there is no future yet or it returned null; PlayDataLoader
                // never returns null, so once the future exists one pass normally suffices.
                Thread.sleep(50)
            }

        } catch (e: ExecutionException) {
            FirebaseIdService.deleteTokenAsync(true)
            initServices()
            throw MyFatalException("getPlayData $e", e)
        } catch (e: InterruptedException) {
            FirebaseIdService.deleteTokenAsync(true)
            initServices()
            throw MyFatalException("getPlayData $e", e)
        }
    }

    /**
     * Follows the same cache, block, retry and failure path as awaitPlayData, but for
     * PropertyData.
     */
    fun awaitPropertyData(): PropertyData {
        val loaded = propertyData
        if (loaded != null) {
            return loaded
        }
        val start = System.nanoTime()
        try {
            while (true) {
                val result = propertyDataFuture?.get()
                propertyData = result
                if (result != null) {
                    logInfo("PropertyData wait:" + (System.nanoTime() - start) / 1000000 + "ms")
                    return result
                }
                Thread.sleep(50)
            }
        } catch (e: ExecutionException) {
            FirebaseIdService.deleteTokenAsync(true)
            initServices()
            throw MyFatalException("getPropertyData $e", e)
        } catch (e: InterruptedException) {
            FirebaseIdService.deleteTokenAsync(true)
            initServices()
            throw MyFatalException("getPropertyData $e", e)
        }
    }


    /**
     * Follows the same pattern for PuzzleData; its failure message names getPuzzleData.
     */
    fun awaitPuzzleData(): PuzzleData {
        val loaded = puzzleData
        if (loaded != null) {
            return loaded
        }
        val start = System.nanoTime()

        try {
            while (true) {
                val result = puzzleDataFuture?.get()
                puzzleData = result
                if (result != null) {
                    logInfo("PuzzleData wait:" + (System.nanoTime() - start) / 1000000 + "ms")
                    return result
                }

                Thread.sleep(50)
            }

        } catch (e: ExecutionException) {
            FirebaseIdService.deleteTokenAsync(true)
            initServices()
            throw MyFatalException("getPuzzleData $e", e)
        } catch (e: InterruptedException) {
            FirebaseIdService.deleteTokenAsync(true)
            initServices()
            throw MyFatalException("getPuzzleData $e", e)
        }
    }


    fun logInfo(message: String) {
        Logger.log( LogPriority.INFO, "Appli", message)
    }

    override fun onCreate() {
        val start = System.nanoTime()

        // When this returns true, only initServices and a report run; super.onCreate, the crash
        // handler and the data loaders are all skipped.
        if (MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
            initServices()
            val sideCheckMs = (System.nanoTime() - start) / 1000000
            Logger.report(MyException("onCreate END:" + sideCheckMs + "ms disableAppIfMissingRequiredSplits!! maybe side load." + " locale: " + locale))
            return
        }

        val sideCheckEnd = System.nanoTime()
        super.onCreate()

        // The previous handler is kept and passed in so CrashHandler can still chain to it after
        // its own handling.
        val defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(defaultCrashHandler))

        val uncaughtHandlerEnd = System.nanoTime()

        // ALPHA takes precedence if both flags are set; otherwise the stage stays RELEASE.
        var appLogLevel = Logger.Stage.RELEASE
        if (BuildFlags.IS_ALPHA) {
            appLogLevel = Logger.Stage.ALPHA
        } else if (BuildFlags.IS_BETA) {
            appLogLevel = Logger.Stage.BETA
        }
        Logger.configure(appLogLevel, 1003, logConfig)
        LogRelay.setHandler(LoggerBridge())
        Analytics.setListener(AnalyticsBridge())

        // Diagnostics start only for alpha or beta builds running above KitKat (API 19).
        if ((BuildFlags.IS_ALPHA || BuildFlags.IS_BETA) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            PreReleaseDiagnostics.start()
        }

        val loggingInitEnd = System.nanoTime()

        if (BuildFlags.STARTUP_TASK_ENABLED) {
            StartupTask(this)
        }
        // Set 300 s before now: if currentTimeMillis is 1,000,000, startTimeMillis becomes
        // 700,000.
        startTimeMillis = System.currentTimeMillis() - 300 * 1000
        // Three threads let the three loaders run in parallel; shutdown lets the submitted tasks
        // finish but rejects any new ones.
        val songleExecutors = Executors.newFixedThreadPool(3)
        // The cache is cleared before each future is assigned, so await calls wait on the fresh
        // load.
        playData = null
        playDataFuture = songleExecutors.submit(PlayDataLoader())
        propertyData = null
        propertyDataFuture = songleExecutors.submit(PropertyDataLoader())
        puzzleData = null
        puzzleDataFuture = songleExecutors.submit(PuzzleDataLoader())
        songleExecutors.shutdown()

        val asynchronousLoadingEnd = System.nanoTime()

        // The job is not awaited; logConfig calls InstallReferrerStore.getInstance again itself
        // when it builds its summary.
        CoroutineScope(o0.a()).launch {
            // Create the install referrer store asynchronously
            InstallReferrerStore.getInstance(this@Appli)
        }

        val installReferrerEnd = System.nanoTime()

        // Each phase is the gap between consecutive timestamps in ms: a sideCheckEnd 12,000,000 ns
        // after start gives "sideloadCheck:12ms".
        val exceptionMessage = StringBuilder()
        exceptionMessage.append(" sideloadCheck:").append((sideCheckEnd - start) / 1000000)
            .append("ms")
            .append(" uncaughtHandler:").append((uncaughtHandlerEnd - sideCheckEnd) / 1000000).append("ms")
            .append(" loggingInit:").append((loggingInitEnd - uncaughtHandlerEnd) / 1000000).append("ms")
            .append(" asynchronous:").append((asynchronousLoadingEnd - loggingInitEnd) / 1000000)
            .append("ms")
            .append(" installReferrer:").append((installReferrerEnd - asynchronousLoadingEnd) / 1000000)
            .append("ms")

        val final = "onCreate END:" + (installReferrerEnd - start) / 1000000 +
            "ms$exceptionMessage"
        logInfo(final)

        // Integer milliseconds are compared strictly, so a total of 5001 ms is reported and 5000
        // ms is not.
        if ((installReferrerEnd - start) / 1000000 > ANR_TIME) {
            Logger.report(ANRException("take " + (installReferrerEnd - start) / 1000000 + "ms >" + ANR_TIME + "ms " + final))
        }
    }

    /**
     * It sleeps dataLoadDelayMs and then builds fresh data; an interruption here reaches
     * awaitPlayData as an ExecutionException from future.get.
     */
    class PlayDataLoader : Callable<PlayData?> {
        @Throws(InterruptedException::class)
        override fun call(): PlayData? {
            Thread.sleep(dataLoadDelayMs)
            return PlayData()
        }
    }


    class PropertyDataLoader : Callable<PropertyData?> {
        @Throws(InterruptedException::class)
        override fun call(): PropertyData? {
            Thread.sleep(dataLoadDelayMs)
            return PropertyData()
        }
    }

    class PuzzleDataLoader : Callable<PuzzleData?> {
        @Throws(InterruptedException::class)
        override fun call(): PuzzleData? {
            Thread.sleep(dataLoadDelayMs)
            return PuzzleData()
        }
    }

    companion object {
        /**
         * ANR_TIME is the startup threshold in milliseconds.
         */
        private val ANR_TIME = 5000

        /**
         * Volatile makes the write in the init block visible to the unsynchronized first check in
         * getInstance.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: Appli? = null

        /**
         * It builds text such as "NumberOfClearedGames:3", then the property summary, then
         * "|Info.InstallTimeUTC:" with the install time and referrer. The await calls are made
         * only when the ready flags are true, so they return the cached values without blocking.
         */
        private val logConfig = object : LogInfoProvider {
            override val logInfo: String
                get() {
                    var result = ""
                    val appli = Appli.getInstance()
                    result += if (appli.isPlayDataReady) {
                        "NumberOfClearedGames:" + appli.awaitPlayData().getClearedGameCount()
                    } else {
                        "PlayDataNotReady"
                    }

                    result += if (appli.isPropertyDataReady) {
                        appli.awaitPropertyData().getLogSummary()
                    } else {
                        "|PropertyDataNotReady"
                    }

                    val installTimeUTC = InstallInfo.getInstallTimeUtc(appli)
                    result = result + "|Info.InstallTimeUTC:" + installTimeUTC + instance?.let{ InstallReferrerStore.getInstance(it)
                        .getReferrer()
                    }
                    return result

                }

            // It returns the current instance without creating one, so it is null before any Appli
            // exists.
            override val context: Context?
                get() = instance
        }


        /**
         * The delay is 800 ms on KitKat and below and 400 ms otherwise, read again on each call.
         */
        private val dataLoadDelayMs: Long
            get() = if  (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                800
            } else {
                400
            }

        /**
         * This runs once when the companion is first loaded, so the Registry provider is set
         * before getInstance can run.
         */
        init {
            Registry.instance.provider = AppProvider()
        }

        /**
         * It uses double-checked locking: it returns the existing instance, or under the lock
         * constructs a new Appli whose init block also stores it.
         */
        @JvmStatic
        fun getInstance(): Appli {
            var localInstance: Appli? = null

            if ( instance == null) {
                synchronized (this) {
                    // double lock.
                    if (instance == null) {
                        localInstance = Appli()
                        instance = localInstance
                    } else {
                        // 既にインスタンス生成されていた場合、double lock の中でlocalInstanceに上手く代入されないので別途セットしておく。
                        localInstance = instance
                    }
                }
            } else {
                // 既にインスタンス生成されていた場合、localInstanceに上手く代入されないので別途セットしておく。
                localInstance = instance
            }
            // Every branch assigns a non-null Appli, and instance is never reset to null, so the
            // assertion holds.
            return localInstance!!
        }
    }
}
