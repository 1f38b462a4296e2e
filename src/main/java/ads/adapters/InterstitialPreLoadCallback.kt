/*
 * Forwards the full-screen callbacks of a preloaded interstitial to its owning AbstractAdMob
 * adapter, tagging each log with the ad unit and placement. The impression is counted in
 * CompletedLogTracker. A show failure is reported as a completed interstitial whose message
 * carries the owner's preload prefix. Dismissal clears the owner's preloaded ad and reports the
 * end of the impression.
 */
package ads.adapters

import android.app.Activity
import com.google.android.gms.ads.FullScreenContentCallback
import ads.mediation.CompletedLogTracker
import ads.mediation.RewardType
import app.logging.LoggerHolder
import com.talderix.MonetizeException
import com.google.android.gms.ads.AdError

class InterstitialPreLoadCallback(
    private val owner: AbstractAdMob,
    private val adUnitId: String,
    private val placementName: String?,
    private val activity: Activity,
) : FullScreenContentCallback() {

    override fun onAdImpression() {
        owner.logInfo("Interstitial(w/preLoad) onAdImpression($adUnitId/$placementName)")
        // Each impression adds one to the tracker under REWARD_NOT_SKIPPABLE, even though this is
        // an interstitial.
        CompletedLogTracker.getInstance(activity).countUp(RewardType.REWARD_NOT_SKIPPABLE, true)
    }

    override fun onAdShowedFullScreenContent() {
        owner.logInfo("Interstitial(w/preLoad) onAdShowedFullScreenContent($adUnitId/$placementName)")
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        owner.logAdError("Interstitial(w/preLoad) onAdFailedToShowFullScreenContent($adUnitId/$placementName)", error)
        val msg = owner.PRE_LOAD_PREFIX + owner.describeShowError(error)
        // The failure goes back through the normal completion path, so the caller gets an outcome
        // even though nothing was shown.
        owner.onInterstitialCompleted(adUnitId, placementName, msg, owner.getPlacementId())
        val e = MonetizeException("mPreLoadedAd was called onAdFailedToShowFullScreenContent")
        LoggerHolder.logger?.report(e)
    }

    override fun onAdDismissedFullScreenContent() {
        // The reference is cleared before anything else, so the dismissed ad is no longer held by
        // the owner.
        owner.preloadedInterstitial = null
        owner.logInfo("Interstitial(w/preLoad) onAdDismissedFullScreenContent($adUnitId/$placementName)")
        owner.reportImpressionEnd(adUnitId, BaseAdNetwork.EntryPoint.CompleteLevel)
    }
}
