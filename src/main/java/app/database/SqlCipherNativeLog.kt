package app.database

import app.log.LogLevel
import app.logging.LoggerHolder

interface SqlCipherNativeLog {
    /**
     * Loads the named native library another way, when SQLCipher's own loadLibs failed.
     */
    fun onLibraryLoad(libName: String)

    /**
     * SqlCipherHelper's init also locks on this object while loading the native library.
     */
    object NativeLogger {
        fun logError(message: String) {
            LoggerHolder.logger?.log(LogLevel.ERROR, "SQLCipherNative", message)
        }

        fun logInfo(message: String) {
            LoggerHolder.logger?.log(
                LogLevel.INFO,
                "SQLCipherNative",
                message
            )
        }
    }
}
