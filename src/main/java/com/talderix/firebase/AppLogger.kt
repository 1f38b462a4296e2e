/*
 * Central logging and crash-report front end built on Crashlytics. Log lines go through logTagged,
 * which sends them to Crashlytics once logging is enabled and otherwise numbers them and caches
 * them in messageCache. Throwables pass through reportFatal or reportSolo and then a chain of
 * flavor reporters; if none accepts one, reportOrCache records it with Crashlytics or keeps the
 * latest as pendingThrowable. setLoggingEnabled runs on a background coroutine and switches
 * Crashlytics, messaging auto-init and Analytics collection; when enabling, it flushes the cache
 * and the pending throwable. All shared state lives in the LogHelper companion, whose monitor
 * guards the cache, the enabled flag and the time formatter.
 */
package com.talderix.firebase

import android.content.Context
import app.analytics.Analytics
import app.analytics.TokenSource
import app.cache.BoundedCache
import app.events.EventRouter
import app.events.EventSink
import app.screen.TimeUtil
import app.log.LogLevel
import app.logsink.LogSink
import app.logging.LoggerHolder
import app.report.flavor.AlphaErrorReporter
import app.report.flavor.BetaErrorReporter
import app.report.flavor.DebugErrorReporter
import com.talderix.AnrException
import com.talderix.FirebaseLog
import com.talderix.FirebaseToken
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicLong

class AppLogger {

    enum class BuildType {
        RELEASE,
        BETA,
        ALPHA,
        DEBUG
    }

    /**
     * State is process-wide, and methods touching messageCache, cacheIndex or loggingEnabled
     * synchronize on this companion object.
     */
    companion object LogHelper {
        //ログ情報伝達間隔管理
        private var lastLogTime: AtomicLong = AtomicLong()

        //Crashlytics 準備前に保留した例外
        var pendingThrowable: Throwable? = null
        //ログ情報管理
        private val messageCache: MutableMap<Int, String> = BoundedCache<Int, String>(300)
        /**
         * Running message number, incremented for each cached line and reset to 0 by
         * flushCachedLogs, so numbering restarts after each flush.
         */
        private var cacheIndex: Int = 0
        /**
         * Stays false until setLoggingEnabled succeeds with true; while false, logTagged and
         * reportOrCache cache instead of sending to Crashlytics.
         */
        private var loggingEnabled: Boolean = false
        /**
         * Set only by reportFatal, after the throwable has gone through the reporter chain.
         */
        var crashReported: Boolean = false
        var appVersion: Int = -100
        internal var buildType: BuildType = BuildType.RELEASE
        var loggingAllowed: Boolean = true
        @JvmStatic
        var appInfo: TokenSource? = null

        //ログ時刻フォーマット
        private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

        init {
            // Cached and session timestamps are formatted in Tokyo time, with ".TYO" appended
            // after the time.
            timeFormat.timeZone = (TimeZone.getTimeZone("Asia/Tokyo"))
        }

        /**
         * ロガー初期設定
         * @param buildType BuildType
         * @param appVersion Int
         * @param appInfo TokenSource?
         * @param logSink LogSink
         * @param eventSink EventSink? 未指定時は EventLogger を使う
         */
        fun initialize(
            buildType: BuildType,
            appVersion: Int,
            appInfo: TokenSource? = null,
            logSink: LogSink,
            eventSink: EventSink? = null
        ) {
            this.buildType = buildType
            this.appVersion = appVersion
            this.appInfo = appInfo
            LoggerHolder.logger = logSink
            // Without an explicit sink, events go to EventLogger, which forwards them to
            // Analytics.
            EventRouter.setEventSink(eventSink ?: EventLogger())
        }

        /**
         * Stores the timestamp, numbered tag and message in messageCache and returns the numbered
         * tag prefix, so the local log line carries the same number. For example, with cacheIndex
         * 4 and tag "Net" it stores entry 5 and returns "[(5)NetLog] ". On failure it logs the
         * error and returns the tag followed by the exception text as the prefix.
         */
        @Synchronized
        fun cacheMessage(@NonNls tag: String?, message: String?): String {
            var result: String
            try {
                //メッセージ番号付加
                val time: Long = System.currentTimeMillis()
                cacheIndex++
                result = formatTag("(" + cacheIndex + ")" + tag)

                messageCache.put(cacheIndex, "[" + timeFormat.format(Date(time)) + ".TYO] " + result + message)
            } catch (e: Exception) {
                val message = "[Log]"
                val str = "logCache() " + stackTraceString(e)
                LogLevel.ERROR.log(message, str)
                result = formatTag("$tag $e")
            }
            return result
        }

        /**
         * Not synchronized itself; setLoggingEnabled calls it inside its lock, so logTagged and
         * reportOrCache cannot add entries mid-flush. It sends a START marker, each cached entry
         * and an END marker to Crashlytics, then clears the cache. With an empty cache nothing
         * happens, including the pending throwable handling.
         */
        fun flushCachedLogs() {
            val l: LogLevel = LogLevel.VERBOSE
            try {
                val mc = messageCache
                if (mc.size > 0) {
                    //開始位置表示
                    var str = "--- Cached message START ---"
                    logToCrashlytics(str)
                    val message = "[Log]"
                    l.log(message, str)
                    //キャッシュメッセージ転送
                    for (m in mc.entries) {
                        logToCrashlytics(m.value)
                    }
                    //キャッシュクリア
                    cacheIndex = 0
                    messageCache.clear()
                    //終了位置表示
                    str = "--- Cached message END ---"
                    logToCrashlytics(str)
                    l.log(message, str)

                    //通報すべきログがあれば転送
                    val h = pendingThrowable
                    // The pending throwable is sent after the cached lines, so its report follows
                    // its context. It uses the report* variants of the flavor reporters and then
                    // calls reportException directly rather than reportOrCache.
                    if (h != null) {
                        if (!DebugErrorReporter.reportDebugError(h)) {
                            if (!AlphaErrorReporter.reportAlphaError(h)) {
                                if (!BetaErrorReporter.reportBetaError(h)) {
                                    reportException(h)
                                }
                            }
                        }
                        // Cleared once the chain finishes, whichever reporter took it, so it is
                        // sent only once.
                        pendingThrowable = null
                    }
                }
            } catch (e: Exception) {
                LogLevel.ERROR.log("[Log]", "pushCachedLog() " + stackTraceString(e))
            }
        }

        /**
         * ログレポート(報告済みフラグを立てる)
         *
         * @param h Throwable
         */
        fun reportFatal(h: Throwable) {
            reportUnlessIgnored(h)
            crashReported = true
        }

        /**
         * ログレポート(DEBUG ビルドでは AnrException を報告しない)
         *
         * @param h Throwable
         */
        fun reportSolo(h: Throwable) {
            // In DEBUG builds an AnrException is only written to the local verbose log and never
            // reaches the reporters.
            if (buildType == AppLogger.BuildType.DEBUG && h is AnrException) {
                LogLevel.VERBOSE.log("[Log]", "reportSolo AnrException: $h")
                return
            }
            reportUnlessIgnored(h)
        }

        /**
         * Each flavor reporter returns true when it has handled the throwable; only when all three
         * return false does it go on to reportOrCache.
         */
        private fun reportUnlessIgnored(h: Throwable) {
            val reported: Boolean = DebugErrorReporter.logDebugError(h)
            if (!reported) {
                val reported: Boolean = AlphaErrorReporter.logAlphaError(h)
                if (!reported) {
                    if (!BetaErrorReporter.logBetaError(h)) {
                        reportOrCache(h)
                    }
                }
            }
        }

        /**
         * Crashlytics がセットアップ済みである場合に報告、でない場合ログ情報にだけ残す(初期化完了後に報告)
         * @param h Throwable
         */
        fun reportOrCache(h: Throwable) {
            // Before logging is enabled, only the latest throwable is kept for reporting; earlier
            // ones survive only as cached text. The check and the caching hold the flush's lock,
            // so nothing is cached after the flush; the report runs outside it, as it may wait on
            // other threads.
            val cached = synchronized(this) {
                if (!loggingEnabled) {
                    //crashlytics 機能準備前は、キャッシュとローカルログにのみ残す(失敗時ログ出力不要)
                    try {
                        @Nls val bodyText: String = stackTraceString(h)
                        cacheMessage("NotReadyReport", bodyText)
                        pendingThrowable = h
                        val message = "[Log]"
                        LogLevel.WARN.log(message, bodyText)
                    } catch (ignored: Exception) {
                    }
                }
                // The block yields true when the throwable was cached, so the report below runs
                // only when logging is enabled.
                !loggingEnabled
            }
            if (!cached) reportException(h)
        }

        /**
         * 例外を報告
         * @param e Throwable
         */
        internal fun reportException(e: Throwable) {
            //情報を得ておく
            @NonNls val bodyText: String = stackTraceString(e)

            // Session info is logged first so those lines come before the recorded exception in
            // the Crashlytics log. Any failure is written locally together with the stack trace
            // captured above.
            try {
                //追加のログ情報
                logSessionInfo()

                //Crashlyticsに記録
                FirebaseCrashlytics.getInstance().recordException(e)

                //ローカルログ
                val message = "[Log]"
                val l: LogLevel = LogLevel.WARN
                l.log(message, bodyText)
            } catch (ex: Exception) {
                LogLevel.ERROR.log("[Log]", "crashlyticsReportMain() " + bodyText + "\n" + stackTraceString(ex))
            }
        }

        /**
         * スタックトレース文字列取得(出力用)
         * @param e Throwable
         * @return String
         */
        private fun stackTraceString(e: Throwable): String {
            var result = ""
            // Renders the full printStackTrace output; if that throws, it falls back to the
            // throwable's toString plus the failure.
            try {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                pw.flush()
                result = sw.toString()

            } catch (ignored: Exception) {
                result = e.toString() + "\n" + ignored
            }
            return result
        }

        /**
         * ログ用タグ書式化
         * @param tag String
         * @return String
         */
        private fun formatTag(@NonNls tag: String?): String {
            // For example, tag "Net" gives "[NetLog] " and a null tag gives "[nullLog] ".
            return "[" + tag + "Log] "
        }

        private fun logSessionInfo() {
            //短時間随時呼出しでは、都度情報記録しない
            val time = System.currentTimeMillis()
            // getAndSet stores the current time even when the check fails, so info is skipped
            // while calls keep coming less than 2000 ms apart. The first call always logs because
            // lastLogTime starts at 0. After that, calls at +1500 and +3000 ms are skipped, and
            // one at +5500 ms logs again.
            if ((time - lastLogTime.getAndSet(time)) > 2000) {
                val c = appInfo
                if (c != null) {
                    logInfo("InfoAppend", c.fetchToken())
                }
                //基本情報再記録
                val tstr = synchronized(this) { timeFormat.format(Date(time)) }
                logInfo("DeviceInfo", "[" + tstr + ".TYO] " + FirebaseLog.deviceInfo())
                logInfo("FireBToken", "Firebase " + FirebaseToken.current())
            }
        }

        /**
         * ログ情報記録
         * @param tag String Information type
         * @param message String
         */
        fun logInfo(@NonNls tag: String, message: String) {
            // Info lines bypass the cache and go straight to Crashlytics and the local INFO log,
            // whether or not logging is enabled.
            val s = formatTag(tag)
            logToCrashlytics(s + message)
            LogLevel.INFO.log(s, message)
        }

        /**
         * ログ転送
         * @param l LogLevel
         * @param tag String Label specifying log category. e.g."FireAP" (no-nls)
         * @param message String
         */
        fun log2(l: LogLevel, @NonNls tag: String?, message: String) {
            //ログ転送
            logTagged(l, tag, message)
        }

        /**
         * Every message reaches the local log; only the Crashlytics side depends on
         * loggingEnabled, and messages are cached until the flush.
         */
        @Synchronized
        fun logTagged(l: LogLevel, tag: String?, message: String) {
            //crashlytics処理は責任をもってメソッド内で捕捉する
            val resultTag: String
            if (loggingEnabled) {
                //Crashlytic連結
                val tagPrefix = formatTag(tag)
                logToCrashlytics(tagPrefix + message)
                resultTag = tagPrefix
            } else {
                //保留処理(crashlytics 準備が無い場合はキャッシュする)
                resultTag = cacheMessage(tag, message)
            }
            l.log(resultTag, message)
        }

        /**
         * Crashlytics へのログ送出処理
         *
         * @param info String
         */
        private fun logToCrashlytics(info: String) {
            try {
                FirebaseCrashlytics.getInstance().log(info)

            } catch (e: Exception) {
                LogLevel.ERROR.log("[Log]", "crashlyticsLogMain() " + info + " |" + stackTraceString(e))
            }
        }

        /**
         * アプリのロギング活性化
         * @param context Context
         * @param isAble boolean
         */
        fun setLoggingEnabled(context: Context?, isAble: Boolean) {
            //コルーチンで実行する
            CoroutineScope(Dispatchers.Default).launch {
                //準備開始
                val startTime = System.nanoTime()

                //クラッシュレポートの有効化
                try {
                    // Crashlytics collection is switched first; if that throws, loggingEnabled is
                    // forced to false so messages keep being cached.
                    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isAble)

                    // Setting the flag and flushing under one lock means no message can be cached
                    // between the flush and the switch to direct Crashlytics logging.
                    synchronized(this@LogHelper) {
                        loggingEnabled = isAble
                        if (!loggingEnabled) {
                            //無効時処理
                            //処理なし
                        } else {
                            //有効時処理
                            flushCachedLogs()
                        }
                    }
                } catch (e: Exception) {
                    val message = "[Log]"
                    val str = "setLoggingAble() crashlytics:" + stackTraceString(e)
                    LogLevel.ERROR.log(message, str)
                    synchronized(this@LogHelper) {
                        loggingEnabled = false
                    }
                }

                //FCM 自動初期化の切替え
                try {
                    if (isAble) FirebaseMessaging.getInstance().setAutoInitEnabled(true)
                    else  /* if false */ FirebaseMessaging.getInstance().setAutoInitEnabled(false)
                } catch (ne: Exception) {
                    // Failures go through reportFatal; if logging ended up disabled, they are
                    // cached and only the latest is kept as pendingThrowable.
                    reportFatal(ne)
                }

                //クラッシュレポートには、FCMアプリ登録IDを紐づける
                try {
                    // A null context throws here and is passed to reportFatal. The stored token,
                    // when present, becomes the Crashlytics user id.
                    var fisA: String? = FirebaseIdService.Companion.getStoredToken(context!!)
                    if (fisA != null) FirebaseCrashlytics.getInstance().setUserId(fisA)
                } catch (e: Exception) {
                    reportFatal(e)
                }
                //Analytics
                try {
                    Analytics.setCollectionEnabled(isAble)
                } catch (e: Exception) {
                    reportFatal(e)
                }

                //準備完了
                val loadingNano = TimeUtil.elapsedSince(startTime, 1000 * 1000L)
                // Shows the resulting loggingEnabled, which can be false even when isAble was true
                // if the Crashlytics step failed.
                @Nls val proccesLabel: String = "setLoggingAble($loggingEnabled)"
                log2(LogLevel.DEBUG, "Logging", "$proccesLabel END:" + loadingNano + "ms " + Thread.currentThread().toString())

                //条件状態
                log2(LogLevel.DEBUG, "Logging", "Status BuildType:" + buildType.toString() + " AppVer:" + appVersion + " Interface(InfoAppend):" + appInfo)
            } //launch
        }
    }
}
