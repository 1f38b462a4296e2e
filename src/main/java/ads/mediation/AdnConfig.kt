package ads.mediation

import adconfig.AdUnitConfig
import android.content.Context
import eventlog.EventLogger
import storage.AdStorage
import tracking.Tracker

/**
 * Holds every setting the mediation layer takes. The nullable fields may be absent, and the caller
 * supplies the lambdas.
 */
class AdnConfig(
    val handler: AdEventHandler?,
    val testMode: Boolean,
    val debugMode: Boolean,
    val sdkVersion: String?,
    val packageName: String?,
    val userAgent: String?,
    val configDataRaw: String,
    val countryCode: String?,
    val gameId: String?,
    val maxCount: Int,
    val saveJewel: (Context, Int) -> Pair<String, String>,
    val getLife: () -> Int,
    val getTokenCache: () -> String?,
    val adnList: Array<String>,
    val bannerConfig: AdUnitConfig?,
    val interstitialConfig: AdUnitConfig?,
    val rewardConfig: AdUnitConfig?,
    val storage: AdStorage?,
    val credentials: AppCredentials?,
    val taskFactory: MultiTask?,
    val eventLogger: EventLogger?,
    val tracker: Tracker?
)
