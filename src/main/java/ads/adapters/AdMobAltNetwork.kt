/*
 * Configures an AdMob mediation adapter variant. It passes the interstitial config and two fixed
 * name strings to AbstractAdMobMediation, reports a fixed open-bidding name, and overrides consent
 * handling with an empty body.
 */
package ads.adapters

import android.app.Activity
import android.content.Context
import com.google.ads.consent.ConsentStatus
import ads.mediation.AdController
import ads.mediation.AdnConfig
import ads.mediation.LogCallback

class AdMobAltNetwork(
    context: Context,
    cfg: AdnConfig,
    manager: AdController,
    callbacks: LogCallback,
    adMobUnitDeliveryFile: String
) : AbstractAdMobMediation(context, cfg, manager, callbacks, adMobUnitDeliveryFile, cfg.interstitialConfig, "admobmediationalt", "AdMobMediationAlt") {

    val biddingName = "OpenBiddingAdMob_Alt"

    override fun applyConsent(activity: Activity, isAllowed: Boolean, consentStatus: ConsentStatus) {
    }

    override fun getOpenBiddingName(): String {
        return biddingName
    }
}
