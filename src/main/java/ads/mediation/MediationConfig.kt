/*
 * Builds a one-line weight table for the ad networks, held by a lazily created singleton. Which
 * network gets weight 987 rotates with instanceCount, which rises by one on each construction.
 */
package ads.mediation

import app.log.LogLevel
import app.logging.LoggerHolder

class MediationConfig private constructor(
    val mediationDebugEnabled: Boolean
) {
    companion object {
        @Volatile
        internal var instance: MediationConfig? = null

        internal var instanceCount = 0

        /**
         * Only the first call's mediationDebugEnabled takes effect; later calls return the
         * existing instance whatever flag they pass.
         */
        fun getInstance(mediationDebugEnabled: Boolean): MediationConfig {
            return instance
                ?: synchronized(this) {
                instance
                    ?: MediationConfig(mediationDebugEnabled = mediationDebugEnabled).also {
                    instance = it
                }
            }
        }
    }

    val mediationConfig: String

    val initialConfig: String

    init {
        val count = instanceCount

        // Each new instance rotates which network gets the high weight
        mediationConfig = when (count % 6) {
            0 -> "admob:987,applovin:1,chartboost:1,maio:1,tapjoy:1,unityads:1,"
            1 -> "admob:123,applovin:987,chartboost:1,maio:1,tapjoy:1,unityads:1,"
            2 -> "admob:123,applovin:1,chartboost:987,maio:1,tapjoy:1,unityads:1,"
            3 -> "admob:123,applovin:1,chartboost:1,maio:987,tapjoy:1,unityads:1,"
            4 -> "admob:123,applovin:1,chartboost:1,maio:1,tapjoy:987,unityads:1,"
            5 -> "admob:123,applovin:1,chartboost:1,maio:1,tapjoy:1,unityads:987,"

            else -> "admob:1,applovin:1,chartboost:1,maio:1,tapjoy:1,unityads:1,"
        }

        // Keeps the starting table alongside mediationConfig; both are read-only after init.
        initialConfig = mediationConfig

        instanceCount++

        if (mediationDebugEnabled) {
            logDebug("mediation")
        }
    }

    private fun logDebug(text: String) {
        LoggerHolder.logger?.log(LogLevel.DEBUG, "AdDebug", text)
    }
}
