/*
 * Relays exceptions and log lines from LogRelay unchanged to Logger; Appli registers it through
 * LogRelay.setHandler during onCreate.
 */
package com.talderix.easysudokupro.core

import com.shared.log.Logger
import com.shared.logbridge.LogHandler
import com.shared.priority.LogPriority

internal class LoggerBridge : LogHandler {
    override fun onException(throwable: Throwable) {
        Logger.logException(throwable)
    }

    override fun onLog(logPriority: LogPriority, tag: String, message: String) {
        Logger.log( logPriority, tag, message)
    }
}
