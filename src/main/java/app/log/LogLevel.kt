/*
 * Defines one constant for each Android log priority, each with its own log override. Every
 * override has an empty body, so no message is written whatever level is chosen.
 */
package app.log

import android.util.Log

/**
 * Définition des niveaux de log.
 */
enum class LogLevel(
    priority: Int
) {
    ASSERT(Log.ASSERT) {
        // Output is discarded at every level
        override fun log(tag: String, message: String) {
        }
    },
    DEBUG(Log.DEBUG) {
        override fun log(tag: String, message: String) {
        }
    },
    ERROR(Log.ERROR) {
        override fun log(tag: String, message: String) {
        }
    },
    INFO(Log.INFO) {
        override fun log(tag: String, message: String) {
        }
    },
    VERBOSE(Log.VERBOSE) {
        override fun log(tag: String, message: String) {
        }
    },
    WARN(Log.WARN) {
        override fun log(tag: String, message: String) {
        }
    };

    /**
     * Each constant must supply this; callers can pick a level but currently get no output from
     * any of them.
     */
    abstract fun log(tag: String, message: String)

}
