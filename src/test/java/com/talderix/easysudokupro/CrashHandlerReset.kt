package com.talderix.easysudokupro

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Every App (one per test here, one per process on a device) puts its crash handler over the one
 * before; each test starts again from the JVM's own, so one crash runs one handler.
 */
class CrashHandlerReset : RunListener() {
    override fun testStarted(description: Description) {
        Thread.setDefaultUncaughtExceptionHandler(null)
    }
}
