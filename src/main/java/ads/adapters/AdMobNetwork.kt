package ads.adapters

import android.app.Activity
import android.content.Context
import com.adcolony.sdk.b1_2
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import ads.mediation.AdController
import ads.mediation.AdnConfig
import ads.mediation.LogCallback

class AdMobNetwork(
    context: Context,
    cfg: AdnConfig,
    manager: AdController,
    callbacks: LogCallback,
    adMobUnitDeliveryFile: String
) : AbstractAdMob(context, cfg, manager, callbacks, adMobUnitDeliveryFile, cfg.rewardConfig, "admob", "AdMob") {
    /**
     * The "npa" extra set to "1" asks AdMob for non-personalized ads.
     */
    override fun getNonPersonalizedRequest(): AdRequest {
        val extras = b1_2.a("npa", "1")
        return AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
    }

    /**
     * No extras are added, so this request allows personalized ads.
     */
    override fun getPersonalizedRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    override fun applyConsent(activity: Activity, isAllowed: Boolean, consentStatus: ConsentStatus) { }
}
