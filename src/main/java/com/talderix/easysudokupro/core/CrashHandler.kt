/*
 * Handles an uncaught exception once: the first call passes the error to b.Z and starts a
 * fatal-error toast thread; every call, repeated ones included, still ends in the previous default
 * handler.
 */
package com.talderix.easysudokupro.core

import j.o.b

internal class CrashHandler(
    private val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    @Volatile
    private var crashReported: Boolean = false

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        try {
            if (crashReported) {
                return
            }
            crashReported = true

            b.Z("Uncaught Exception", ex)
            FatalErrorToastThread().start()
        } finally {
            defaultHandler?.uncaughtException(thread, ex)
        }
    }
}
