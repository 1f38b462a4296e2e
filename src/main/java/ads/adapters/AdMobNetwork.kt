/*
 * Plain AdMob adapter built on AbstractAdMob with the reward config. It supplies the personalized
 * and non-personalized request variants and leaves consent handling empty.
 */
package ads.adapters

import android.app.Activity
import android.content.Context
import android.os.Bundle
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
     * The "npa" extra set to "1" through AdMobAdapter's network extras is how Google Mobile Ads
     * asks for non-personalized ads. A fresh Bundle and request are built on every read.
     */
    override val nonPersonalizedRequest: AdRequest get() {
        val extras = Bundle().apply { putString("npa", "1") }
        return AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
    }

    override val adRequestPersonalized: AdRequest get() {
        return AdRequest.Builder().build()
    }

    override fun applyConsent(activity: Activity, isAllowed: Boolean, consentStatus: ConsentStatus) { }
}
