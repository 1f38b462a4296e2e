package app.logsink

import app.log.LogLevel

/**
 * Where the app's library code sends its log lines and throwables (AppLogger's LogDelegate).
 */
interface LogSink {
    fun log(l: LogLevel, tag: String?, message: String)
    fun report(h: Throwable)
}
