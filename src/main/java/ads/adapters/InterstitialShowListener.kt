/*
 * Turns Unity's show callbacks for one interstitial into the network's end-of-interstitial
 * reports; start and click are only logged.
 */
package ads.adapters

import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

/**
 * Outcome of one Unity interstitial: a finished show, skipped or not, counts the view; a failed
 * show ends the interstitial.
 */
class InterstitialShowListener(
    private val network: UnityAdsNetwork,
    private val zoneId: String
) : IUnityAdsShowListener {
    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
        network.logInfo("interstitial onUnityAdsShowFailure [$placementId] $error $message")
        // A null error falls back to the reason SHOW_FAILURE, and the placement argument is null
        // here.
        network.onInterstitialCompleted(network.networkName, zoneId, error?.name ?: "SHOW_FAILURE", null)
    }

    override fun onUnityAdsShowStart(placementId: String?) {
        network.logInfo("interstitial onUnityAdsShowStart [$placementId]")
    }

    override fun onUnityAdsShowClick(placementId: String?) {
        network.logInfo("interstitial onUnityAdsShowClick [$placementId]")
    }

    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
        network.logInfo("interstitial onUnityAdsShowComplete [$placementId] $state")
        // The completion state is only logged: a skipped show and a completed one both end the
        // impression under CompleteLevel.
        network.reportImpressionEnd(network.networkName, BaseAdNetwork.EntryPoint.CompleteLevel)
    }
}
