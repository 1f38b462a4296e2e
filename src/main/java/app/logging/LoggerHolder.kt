package app.logging

import app.logsink.LogSink

/**
 * The one global log sink; AppLogger.initialize sets it, and it stays null until then.
 */
object LoggerHolder {
    @JvmStatic
    @Volatile
    var logger: LogSink? = null
}
