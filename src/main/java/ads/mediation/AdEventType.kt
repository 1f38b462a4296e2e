/*
 * Names analytics events for the ad flow and forwards them to EventRouter.sink, sending nothing
 * while that sink is null. Each constant logs under its own eventName. getRangeLabel turns a fill
 * floor into a bucket label.
 */
package ads.mediation

import app.events.EventRouter
import app.logging.LoggerHolder
import com.talderix.MonetizeException

enum class AdEventType(val eventName: String) {
    ADS_Impression("ADS_Impression"),

    ADS_ImpressionEnd("ADS_ImpressionEnd"),

    ADS_InterstitialAwait("ADS_InterstitialAwait"),
    ADS_InterstitialTimeUp("ADS_InterstitialTimeUp"),

    ADS_Setting("ADS_Setting"),

    ADS_Setting_MaioPlayable("ADS_Setting_MaioPlayable"),

    /**
     * Overrides send to log under eventName with the network name appended, so "ADVERTS_" with
     * "admob" becomes "ADVERTS_admob".
     */
    ADVERTS_("ADVERTS_") {
        override fun send(adsNetworkName: String, params: Map<String, String>) {
            EventRouter.sink?.logEvent("$eventName$adsNetworkName", params)
        }
    };

    /**
     * Used by every other constant: logs the event under eventName alone, dropping adsNetworkName,
     * then reports a MonetizeException through LoggerHolder.
     */
    open fun send(
        adsNetworkName: String,
        params: Map<String, String>
    ) {
        sendEvent(params)
        LoggerHolder.logger?.report(MonetizeException("This should NOT be called. $eventName $adsNetworkName $params"))
    }

    fun sendEvent(
        params: Map<String, String>
    ) {
        EventRouter.sink?.logEvent(eventName, params)
    }

    companion object {
        /**
         * Branches are tried in order, so each range 0..N in effect covers only values above the
         * bound before it. For example, 1500 misses 0..1000, hits 0..2_000 and returns "1,000 ~
         * 2,000", while exactly 1000 returns "0 ~ 1,000".
         */
        fun getRangeLabel(fillFloor: Long): String =
            when (fillFloor) {
                0L -> "0"
                in 0..1000 -> "0 ~ 1,000"
                in 0..2_000 -> "1,000 ~ 2,000"
                in 0..3_000 -> "2,000 ~ 3,000"
                in 0..4_000 -> "3,000 ~ 4,000"
                in 0..5_000 -> "4,000 ~ 5,000"
                in 0..6_000 -> "5,000 ~ 6,000"
                in 0..7_000 -> "6,000 ~ 7,000"
                in 0..8_000 -> "7,000 ~ 8,000"
                in 0..9_000 -> "8,000 ~ 9,000"
                in 0..10_000 -> "9,000 ~ 10,000"
                in 0..15_000 -> "10,000 ~ 15,000"
                in 0..20_000 -> "15,000 ~ 20,000"
                in 0..30_000 -> "20,000 ~ 30,000"
                else -> "30,000 ~"
            }
    }
}
