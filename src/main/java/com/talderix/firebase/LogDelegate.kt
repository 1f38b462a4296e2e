/*
 * LogSink that routes log lines to AppLogger.log2 and throwables to AppLogger.reportFatal, which
 * sets crashReported.
 */
package com.talderix.firebase

import app.log.LogLevel
import app.logsink.LogSink

class LogDelegate : LogSink {
    override fun log(l: LogLevel, tag: String?, message: String) {
        AppLogger.log2(l, tag, message)
    }

    override fun report(h: Throwable) {
        AppLogger.reportFatal(h)
    }
}
