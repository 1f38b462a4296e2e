package ads.mediation

import android.content.Context
import kotlinx.coroutines.Deferred
import tracking.Tracker

/**
 * Holds every setting the mediation layer takes; the caller supplies the lambdas. Each AdMob unit
 * config pairs the units with the countdown that asks the user before a rewarded interstitial.
 * storage (AppLovin), taskFactory (Maio) and eventLogger (Unity) pair an id with the default zones.
 */
class AdnConfig(
    val handler: AdEventHandler?,
    val testMode: Boolean,
    val debugMode: Boolean,
    val sdkVersion: String,
    val packageName: String,
    val userAgent: String?,
    val configDataRaw: String,
    val countryCode: String,
    val gameId: String,
    val maxCount: Int,
    val saveJewel: (Context, Int) -> Pair<String, String>,
    val getLife: () -> Int,
    val getTokenCache: () -> String?,
    val adnList: Array<String>,
    val bannerConfig: Pair<Array<MaioZone>, () -> Deferred<Boolean>>,
    val interstitialConfig: Pair<Array<MaioZone>, () -> Deferred<Boolean>>,
    val rewardConfig: Pair<Array<MaioZone>, () -> Deferred<Boolean>>,
    val storage: Pair<String, Array<MaioZone>>,
    val credentials: AppCredentials,
    val taskFactory: Pair<String, Array<MaioZone>>,
    val eventLogger: Pair<String, Array<MaioZone>>,
    val tracker: Tracker
)
