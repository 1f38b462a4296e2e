/*
 * Checks and shows inside a block synchronized on the network object. Other code synchronized on
 * that same object can't run between the readiness checks and the show. One completed flag is
 * handed to both the playback and the display listener, so they share the outcome of this show.
 */
package ads.adapters

import android.app.Activity
import com.applovin.adview.AppLovinIncentivizedInterstitial
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows a preloaded AppLovin reward while the activity is in front, with the listeners that grant
 * it (playback) and count the view or the skip (display); otherwise the reward fails.
 */
class ShowRewardRunnable(
    private val network: AppLovinNetwork,
    private val activity: Activity?,
    private val rewardType: BaseAdNetwork.IncentiveType,
    private val ad: AppLovinIncentivizedInterstitial
) : Runnable {
    override fun run() {
        synchronized(network) {
            val placement = network.getZoneCreativeId(ad.zoneId)
            // All three must hold: an activity to show in, loadingFlag set, and the SDK reporting
            // the ad ready. If any one fails, the failure branch runs.
            if (activity != null && network.loadingFlag.get() && ad.isAdReadyToDisplay) {
                // The when covers both incentive types, so each reward type has its own entry
                // point.
                val entryPoint = when (rewardType) {
                    BaseAdNetwork.IncentiveType.JEWEL -> BaseAdNetwork.EntryPoint.Jewel
                    BaseAdNetwork.IncentiveType.LIFE -> BaseAdNetwork.EntryPoint.Life
                }
                val completed = AtomicBoolean(false)
                network.logInfo("Reward show ($placement)")
                // This is reported before the show starts; the fourth argument is null here.
                network.reportShown(network.networkName, entryPoint, placement, null)
                ad.show(
                    activity,
                    RewardValidationListener(network, placement),
                    VideoPlaybackListener(network, completed, activity, rewardType),
                    InterstitialDisplayListener(network, completed, entryPoint, activity, placement)
                )
            } else {
                // The same message covers a null activity, a cleared loadingFlag and an unready
                // ad, and the reason code is ACTIVITY_BACKGROUND in each case.
                val message = "Ads failed to load. maybe user left the activity."
                network.logInfo(message)
                network.onRewardFailed(network.networkName, placement, message, "ACTIVITY_BACKGROUND")
            }
        }
    }
}
