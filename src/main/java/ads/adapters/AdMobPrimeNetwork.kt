/*
 * AdMob mediation variant wired to the banner config, with its own name strings and a fixed
 * open-bidding name. Consent handling is inherited from AbstractAdMobMediation.
 */
package ads.adapters

import android.content.Context
import ads.mediation.AdController
import ads.mediation.AdnConfig
import ads.mediation.LogCallback

class AdMobPrimeNetwork(
    context: Context,
    cfg: AdnConfig,
    manager: AdController,
    callbacks: LogCallback,
    adMobUnitDeliveryFile: String
) : AbstractAdMobMediation(context, cfg, manager, callbacks, adMobUnitDeliveryFile, cfg.bannerConfig, "admobmediationprime", "AdMobMediationPrime") {

    val biddingName = "OpenBiddingAdMob_Prime"

    override fun getOpenBiddingName(): String {
        return biddingName
    }
}
