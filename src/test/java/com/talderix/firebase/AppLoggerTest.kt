/*
 * Checks that AppLogger holds back log lines and reported throwables while logging is off, then
 * sends them to Crashlytics as one marked block once logging is turned on. The test reads the
 * Crashlytics instance's logs, exceptions and collectionEnabled. Logs is copied under the
 * instance's lock because lines arrive from other threads. await polls a condition every 20 ms for
 * at most 5 seconds.
 */
package com.talderix.firebase

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.analytics.TokenSource
import app.log.LogLevel
import app.logging.LoggerHolder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppLoggerTest {
    private val crashlytics = FirebaseCrashlytics.getInstance()

    private fun logs(): List<String> = synchronized(crashlytics) { ArrayList(crashlytics.logs) }

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun linesAndThrowableKeptWhileLoggingIsOffAreFlushedWhenItIsTurnedOn() {
        val context = RuntimeEnvironment.getApplication() as Context
        AppLogger.initialize(AppLogger.BuildType.RELEASE, 1103, object : TokenSource {
            override fun getContext(): Context = context
            // The token text shows up in the flush as the line "[InfoAppendLog] info line".
            override fun fetchToken(): String = "info line"
        }, LogDelegate())
        // other tests of this JVM may have turned logging on
        AppLogger.setLoggingEnabled(context, false)
        await { !crashlytics.collectionEnabled }
        // Gives lines still in flight from the switch-off time to land before the count. Only
        // lines past logged are checked after this.
        Thread.sleep(100)
        val logged = logs().size

        LoggerHolder.logger?.log(LogLevel.INFO, "Test", "before enabling")
        val early = IllegalStateException("early")
        AppLogger.reportSolo(early)
        // While logging is off, nothing new reaches Crashlytics: the line is not logged and the
        // throwable is not recorded.
        assertTrue(logs().drop(logged).none { it.endsWith("before enabling") })
        assertFalse(early in crashlytics.exceptions)

        AppLogger.setLoggingEnabled(context, true)
        await { logs().drop(logged).any { it.contains("Status BuildType") } }

        val flushed = logs().drop(logged)
        // The held lines sit between the START and END markers; start in 0 until end needs both
        // markers, with START first.
        val start = flushed.indexOf("--- Cached message START ---")
        val end = flushed.indexOf("--- Cached message END ---")
        assertTrue(start in 0 until end)
        // A held line carries a number in parentheses before its tag, which gains a Log suffix, as
        // in "[(12)TestLog] before enabling".
        assertTrue(flushed.subList(start, end).any { Regex(".*\\[\\(\\d+\\)TestLog] before enabling").matches(it) })
        // the throwable kept while off is in the cache
        assertTrue(flushed.subList(start, end).any { it.contains("NotReadyReport") && it.contains("IllegalStateException: early") })
        assertTrue(flushed.contains("[InfoAppendLog] info line"))

        // once enabled, a line goes straight through
        AppLogger.log2(LogLevel.INFO, "Now", "direct")
        // Checked with no wait, so once enabled the line has reached Crashlytics before log2
        // returns, with no number: "[NowLog] direct".
        assertEquals("[NowLog] direct", logs().last())
        val late = IllegalStateException("late")
        AppLogger.reportSolo(late)
        assertTrue(late in crashlytics.exceptions)
    }
}
