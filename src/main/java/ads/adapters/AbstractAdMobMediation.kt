/*
 * Makes the shared AdMob base the mediating network. Subclasses supply only the open-bidding name.
 * Both request getters build a new AdRequest on every read. applyConsent turns the ConsentStatus
 * into one yes or no and hands it to the AppLovin and Unity SDKs.
 */
package ads.adapters

import android.app.Activity
import android.content.Context
import android.os.Bundle
import ads.mediation.AdController
import ads.mediation.AdnConfig
import ads.mediation.LogCallback
import ads.mediation.MaioZone
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.unity3d.ads.metadata.MetaData
import kotlinx.coroutines.Deferred

/**
 * AdMob as the mediation network (Prime or Alt): the placement reported with each event is the
 * open-bidding name, and the user's consent is passed on to the mediated networks' SDKs.
 */
abstract class AbstractAdMobMediation(
    context: Context,
    cfg: AdnConfig,
    manager: AdController,
    callbacks: LogCallback,
    adMobUnitDeliveryFile: String,
    adMobCfg: Pair<Array<MaioZone>, () -> Deferred<Boolean>>,
    networkNameKey: String,
    logTag: String
) : AbstractAdMob(context, cfg, manager, callbacks, adMobUnitDeliveryFile, adMobCfg, networkNameKey, logTag) {

    /**
     * getPlacementId forwards whatever this returns, so every event this network reports carries
     * it.
     */
    abstract fun getOpenBiddingName(): String

    override fun getPlacementId(): String? = getOpenBiddingName()

    /**
     * The npa extra, set to "1" in the AdMob adapter's bundle, asks for non-personalized ads.
     */
    override val nonPersonalizedRequest: AdRequest
        get() = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle().apply { putString("npa", "1") })
            .build()

    override val adRequestPersonalized: AdRequest
        get() = AdRequest.Builder().build()

    override fun applyConsent(activity: Activity, batchPresent: Boolean, status: ConsentStatus) {
        // Only PERSONALIZED counts as consent; NON_PERSONALIZED and UNKNOWN both pass false.
        val consent = status == ConsentStatus.PERSONALIZED
        AppLovinPrivacySettings.setHasUserConsent(consent, activity.applicationContext)
        // The value is set on the metadata object and then stored by commit, so both calls are
        // needed.
        val metaData = MetaData(activity)
        metaData.set("gdpr.consent", consent)
        metaData.commit()
    }
}
