package ads.adapters

import android.app.Activity
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

/**
 * Outcome of one Unity reward: a completed video grants the reward and counts the view, a skipped
 * one is reported as a user skip, and a failed show fails the reward (the next network may take
 * over).
 */
class RewardShowListener(
    private val network: UnityAdsNetwork,
    private val zoneId: String,
    private val activity: Activity,
    private val rewardType: BaseAdNetwork.IncentiveType,
    private val entryPoint: BaseAdNetwork.EntryPoint
) : IUnityAdsShowListener {
    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
        val text = "reward onUnityAdsShowFailure [$placementId] $error $message"
        network.logInfo(text)
        network.onRewardFailed(network.networkName, zoneId, text, error?.name ?: "SHOW_FAILURE")
    }

    override fun onUnityAdsShowStart(placementId: String?) {
        network.logInfo("reward onUnityAdsShowStart [$placementId]")
    }

    override fun onUnityAdsShowClick(placementId: String?) {
        network.logInfo("reward onUnityAdsShowClick [$placementId]")
    }

    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
        network.logInfo("reward onUnityAdsShowComplete [$placementId] $state")
        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
            network.grantIncentive(activity, rewardType)
            network.reportImpressionEnd(network.networkName, entryPoint)
        } else {
            network.reportUserSkip(activity, network.networkName, zoneId)
        }
    }
}
