/*
 * Sets up the process-wide application object. It publishes itself as a static instance, installs
 * a crash handler that reports and then hands off to the previous handler, and in onCreate wires
 * up analytics and logging before starting background loads. PropertyData, PlayData and PuzzleData
 * are each built on an IO coroutine started in onCreate. Their getters block the caller on first
 * use and then serve a cached copy. Events flow through AnalyticsForwarder to Analytics and to
 * Flurry, and the logger's token source reads only data already cached, so it never waits on those
 * loads.
 */
package com.talderix.easysudokupro.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import ads.mediation.AdsController
import android.app.Application
import app.analytics.Analytics
import app.analytics.TokenSource
import com.talderix.AnrException
import com.talderix.easysudokupro.R
import com.talderix.firebase.AppLogger
import com.talderix.firebase.AppLogger.BuildType
import com.talderix.firebase.LogDelegate
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import app.easing.EasySudokuProConfig
import app.events.EventSink
import app.logging.FlurryLog
import com.flurry.android.FlurryAgent
import app.game.PlayData
import app.game.PuzzleData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.locale.Language
import app.log.LogLevel
import app.property.PropertyData
import app.referrer.ReferrerTracker
import app.logging.LoggerHolder
import app.settings.SettingsHolder
import app.survey.SurveyManager
import app.support2.ToastHelper
import app.screen.TimeUtil
import app.util.DateFormatter
import java.util.LinkedHashMap
import java.util.Locale

class App : Application() {
    companion object {
        @JvmStatic
        lateinit var instance: App

        fun get(): App = instance ?: synchronized(this) {
            instance ?: App().also { instance = it }
        }
    }

    /**
     * Captured at construction; onCreate subtracts it to split startup time into the part before
     * onCreate and the part inside it.
     */
    private val startNanos = System.nanoTime()
    val locale: Locale

    /**
     * Sends each event to Analytics first, then to Flurry; a failure on the Flurry side is
     * reported and swallowed, so the Analytics call already made stands.
     */
    class AnalyticsForwarder : EventSink {
        override fun logEvent(s: String, map: Map<String, String>) {
            Analytics.logEvent(s, map)

            try {
                // Send directly once the SDK is ready, otherwise queue the event
                if (FlurryLog.enabled && FlurryAgent.isSessionActive()) {
                    FlurryAgent.logEvent(s, map)
                } else {
                    // Queued events wait in FlurryLog.pending; this class only adds to that list.
                    FlurryLog.pending.add(Pair(s, map))
                }
            } catch (e: Exception) {
                LoggerHolder.logger?.report(e)
            }
        }
    }

    init {
        instance = this
        val settings = EasySudokuProConfig()
        SettingsHolder.settings = settings
        locale = Locale.getDefault()
            ?: Locale.ROOT

        // Kept so the new handler can chain to it, leaving the existing crash behaviour in place
        // after reporting.
        val prev = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
            @Volatile
            private var handlingCrash: Boolean = false

            override fun uncaughtException(thread: Thread, ex: Throwable) {
                try {
                    // A second exception, for example one thrown while reporting, returns here and
                    // jumps to the finally block, so it still reaches the previous handler but is
                    // not reported again.
                    if (handlingCrash) return
                    handlingCrash = true

                    // Tracking may not be enabled yet when the crash happens, so it is switched on
                    // here before the fatal report.
                    initTracking()
                    AppLogger.LogHelper.reportFatal(ex)

                    // The toast is shown from a Default-dispatcher worker rather than the crashing
                    // thread; Looper.loop at the end blocks that worker so it can process the
                    // toast's messages.
                    CoroutineScope(Dispatchers.Default).launch {
                        // A looper is needed on this worker thread to show the toast
                        Looper.prepare()

                        val toastDisplay = ToastHelper.impl
                        toastDisplay.replaceAndShow(
                            this@App,
                            getString(R.string.app_runtime_exception)
                        )

                        Looper.loop()
                    }
                } finally {
                    // Runs on every path, including the early return, so this handler always
                    // chains to the previous one.
                    prev?.uncaughtException(thread, ex)
                }
            }
        })

        // Dividing nanoseconds by 1000000 gives whole milliseconds, e.g. 3500000 ns logs as 3.
        logInfo("init END:" + (System.nanoTime() - startNanos) / 1000000 + "")
    }

    lateinit var adsController : AdsController

    /**
     * Called from the crash handler and from the split-check failure path in onCreate; it enables
     * logging and lets AnalyticsForwarder send to Flurry directly.
     */
    fun initTracking() {
        val helper = AppLogger.LogHelper

        helper.setLoggingEnabled(this, true)
        FlurryLog.enabled = true

        val context = getApplicationContext()
        logInfo("Install Time UTC:" + DateFormatter.format(context.packageManager.getPackageInfo(packageName, 0).firstInstallTime))
    }

    private var cachedPlayData: PlayData? = null
    lateinit var _playDataDeferred: Deferred<PlayData>

    /**
     * Blocks the calling thread with runBlocking until the IO load started in onCreate finishes;
     * only the first wait is logged, and later reads return the cached object. onCreate must have
     * assigned _playDataDeferred first, otherwise the lateinit access throws.
     */
    val playData: PlayData
        get() = runBlocking {
            var result = cachedPlayData
            if (result == null) {
                val preT = System.nanoTime()

                result = _playDataDeferred.await()

                cachedPlayData = result

                val nanos = System.nanoTime() - preT
                logInfo("PlayData wait:" + nanos / 1000000 + "")
            }

            result
        }

    private var cachedPropertyData: PropertyData? = null
    lateinit var _propertyDataDeferred: Deferred<PropertyData>

    /**
     * Same await-then-cache pattern as playData, for the PropertyData load.
     */
    val propertyData: PropertyData get() = runBlocking {
        var result = cachedPropertyData
        if (result == null) {
            val preT = System.nanoTime()

            result = _propertyDataDeferred.await()

            cachedPropertyData = result

            val nanos = System.nanoTime() - preT
            logInfo("PropertyData wait:" + nanos / 1000000 + "")
        }

        result
    }

    private var cachedPuzzleData: PuzzleData? = null
    internal lateinit var _puzzleDataDeferred: Deferred<PuzzleData>

    /**
     * Same await-then-cache pattern as playData, for the PuzzleData load.
     */
    internal val puzzleData: PuzzleData
        get() = runBlocking {
            var result = cachedPuzzleData
            if (result == null) {
                val preT = System.nanoTime()

                result = _puzzleDataDeferred.await()

                cachedPuzzleData = result

                val nanos = System.nanoTime() - preT
                logInfo("PuzzleData wait:" + nanos / 1000000 + "")
            }

            result
        }

    lateinit var theoremReach: SurveyManager

    /**
     * Timing messages such as the data wait times go through here at INFO level under the tag App.
     */
    fun logInfo(s: String) {
        AppLogger.LogHelper.log2(LogLevel.INFO, "App", s)
    }

    var numberPair: Pair<Int, Int>? = null

    var referenceTimeMillis: Long = 0L

    override fun onCreate() {
        val openT = System.nanoTime()
        // Stop early when required splits are missing (e.g. side-loaded APK)
        if (MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
            // On this path super.onCreate and the data loads are skipped, so the data getters
            // would find their deferreds unassigned.
            initTracking()

            val nanos = System.nanoTime() - startNanos
            val elapsed = nanos / 1000000

            // This elapsed time counts from construction, not from onCreate.
            val s = "" + elapsed + "ms disableAppIfMissingRequiredSplits!! maybe side load. locale: " + locale
            AppLogger.LogHelper.reportSolo(RuntimeException(s))

            return
        }

        // Measures how long the split check took, starting from openT; the result is compared
        // below against anrCandidateThreshold.
        val sideLoadElapsed = TimeUtil.elapsedSince(openT, 1000000)
        run {
            val s = "" + sideLoadElapsed + ""
            AppLogger.LogHelper.log2(LogLevel.DEBUG, "App", s)
        }

        // Reached only after the split check passes.
        super.onCreate()

        val params = LinkedHashMap<String, String>()
        params["API"] = "API" + Build.VERSION.SDK_INT
        params[""] = "1103"
        val country = locale.country
        params["CountryCode"] = country
        params["LanguageCode"] = Language.fromSavedOrResources(this).info.code
        // Records the init event with the SDK level, the country, and the saved or resource
        // language.
        AnalyticsEvent.APP_Init.track(params)

        AppLogger.LogHelper.initialize(BuildType.RELEASE,
            1103, object: TokenSource {
                override fun getContext(): Context? = instance

                @Throws(InterruptedException::class)
                override fun fetchToken(): String {
                    instance?.let { app ->
                        val sb = StringBuilder("NumberOfClearedGames:")

                        var clearedGames: Any = ""
                        this@App.cachedPlayData?.let { pd ->
                            val countDeferred = CoroutineScope(Dispatchers.IO).async {
                                pd.numberOfClearedGames()
                            }
                            clearedGames = runBlocking { countDeferred.await() } ?: ""
                        }
                        sb.append(clearedGames)

                        sb.append(this@App.cachedPropertyData?.toDebugString() ?: "")
                        sb.append("|Info.InstallTimeUTC:")

                        var referrerStatus: String? = null
                        try {
                            val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_META_DATA)
                            if (info != null) {
                                referrerStatus = DateFormatter.format(info.firstInstallTime)
                            }
                            // When package info is missing, falls back to an empty install time
                            // and reports a NullPointerException, so the string is still built.
                            if (referrerStatus == null) {
                                referrerStatus = ""
                                val e = NullPointerException("packageInfo: " + info)
                                LoggerHolder.logger?.report(e)
                            }
                        } catch (ex: Exception) {
                            referrerStatus = ""
                            LoggerHolder.logger?.report(ex)
                        }
                        sb.append(referrerStatus).append(
                            ReferrerTracker.getInstance(app).describe()
                        )

                        return sb.toString()
                    }

                    return "App#INSTANCE null. Can this happen?"
                }
            },
            logSink = LogDelegate(),
            eventSink = AnalyticsForwarder()
        )

        // Set to six minutes (360000 ms) before startup, e.g. a start at 1000000000 gives
        // 999640000.
        referenceTimeMillis = System.currentTimeMillis() - 360000L

        // Obtains the tracker on an IO thread so that work happens off the main thread before
        // fetchToken calls describe.
        CoroutineScope(Dispatchers.IO).launch {
            ReferrerTracker.getInstance(this@App)
        }

        // The three loads start in parallel without blocking onCreate; the getters above await
        // them on first use.
        _propertyDataDeferred = CoroutineScope(Dispatchers.IO).async {
            val instance = PropertyData()
            instance
        }

        _playDataDeferred = CoroutineScope(Dispatchers.IO).async {
            val instance = PlayData()
            instance
        }

        _puzzleDataDeferred = CoroutineScope(Dispatchers.IO).async {
            val playData = PuzzleData()
            playData
        }

        // Worked example: constructed at 0, entering onCreate at 40 ms and leaving at 120 ms gives
        // preStartOnCreate 40, onCreate 80 and a total of 120.
        val beforeOnCreate = openT - startNanos
        val beforeM = beforeOnCreate / 1000000

        val nanos = System.nanoTime()
        val onCreateM = (nanos - openT) / 1000000

        val message = " preStartOnCreate:" + beforeM + "ms onCreate:" + onCreateM + ""

        val fromInit = (nanos - startNanos) / 1000000
        val fullMessage = "" + fromInit + "" + message
        logInfo(fullMessage)

        val anrCandidateThreshold = 5000
        // A split check slower than the threshold is reported as an AnrException carrying the full
        // timing message, and startup continues.
        if (sideLoadElapsed > anrCandidateThreshold) {
            val helper = AppLogger.LogHelper
            val msg = "side-load check takes " + sideLoadElapsed + "" + fullMessage

            helper.reportSolo(AnrException(msg))
        }
    }
}
