package app.database

import app.log.LogLevel
import app.logging.LoggerHolder

interface SqlCipherNativeLog {
    /**
     * SqlCipherHelper's init also locks on this object while loading the native library.
     */
    object NativeLogger {
        fun logError(message: String) {
            LoggerHolder.sink?.write(LogLevel.ERROR, "SQLCipherNative", message)
        }

        fun logInfo(message: String) {
            LoggerHolder.sink?.write(
                LogLevel.INFO,
                "SQLCipherNative",
                message
            )
        }
    }
}
