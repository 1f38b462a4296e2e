package com.talderix.firebase

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.analytics.TokenSource
import app.log.LogLevel
import app.logging.LoggerHolder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppLoggerTest {
    private val crashlytics = FirebaseCrashlytics.getInstance()

    private fun awaitEnabled() {
        val end = System.currentTimeMillis() + 5000
        while (!crashlytics.logs.any { it.contains("Status BuildType") } && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun linesAndThrowableKeptWhileLoggingIsOffAreFlushedWhenItIsTurnedOn() {
        val context = RuntimeEnvironment.getApplication() as Context
        AppLogger.initialize(AppLogger.BuildType.RELEASE, 1103, object : TokenSource {
            override fun getContext(): Context = context
            override fun fetchToken(): String = "info line"
        }, LogDelegate())

        LoggerHolder.logger?.log(LogLevel.INFO, "Test", "before enabling")
        val early = IllegalStateException("early")
        AppLogger.reportSolo(early)
        assertTrue(crashlytics.logs.isEmpty())
        assertTrue(crashlytics.exceptions.isEmpty())

        AppLogger.setLoggingEnabled(context, true)
        awaitEnabled()

        val start = crashlytics.logs.indexOf("--- Cached message START ---")
        val end = crashlytics.logs.indexOf("--- Cached message END ---")
        assertTrue(start in 0 until end)
        assertTrue(crashlytics.logs.subList(start, end).any { it.endsWith("[(1)TestLog] before enabling") })
        assertEquals(listOf<Throwable>(early), crashlytics.exceptions)
        assertTrue(crashlytics.logs.contains("[InfoAppendLog] info line"))

        // once enabled, a line goes straight through
        AppLogger.log2(LogLevel.INFO, "Now", "direct")
        assertEquals("[NowLog] direct", crashlytics.logs.last())
    }
}
