/*
 * The ready flag carries the countdown answer. The owner's ad field is cleared before either
 * branch, so this one-shot ad is not offered again. Before the show, the full-screen callback and
 * the paid-event logger are attached. The reward callback only counts a completion.
 */
package ads.adapters

import android.app.Activity
import ads.mediation.CompletedLogTracker
import ads.mediation.RewardType
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd

/**
 * Shows the loaded rewarded interstitial once the user has answered the countdown: watched to the
 * reward it counts as completed, declined it ends the interstitial without showing.
 */
class RewardInterstitialShowRunnable(
    private val ready: Boolean,
    private val adMob: AbstractAdMob,
    private val activity: Activity,
    private val ad: RewardedInterstitialAd
) : Runnable {
    override fun run() {
        val adapterName = adMob.resolveAdapterName(ad.responseInfo.mediationAdapterClassName)
        val adId = adMob.resolveAdUnitId(ad.adUnitId)
        adMob.rewardInterstitialAd = null
        if (!ready) {
            adMob.logInfo("R-Interstitial declined($adapterName/$adId)")
            // A decline is counted as an uncompleted rewarded interstitial before the interstitial
            // is ended with the reason USER_DECLINED.
            CompletedLogTracker.getInstance(activity).countUp(RewardType.REWARDED_INTERSTITIAL, false)
            adMob.onInterstitialCompleted(adMob.networkName, adId, "USER_DECLINED", adMob.getPlacementId())
            return
        }
        adMob.logAssert("showRewardInterstitial($adapterName/$adId)")
        ad.setFullScreenContentCallback(InterstitialCallback(adMob, adapterName, adId, activity))
        // Kind 0 makes the paid-event log line read Interstitial.
        ad.setOnPaidEventListener(DataTypeConfig(adMob, adapterName, adId, 0))
        ad.setImmersiveMode(true)
        // This is reported before show, so the shown event comes ahead of any callback from the
        // ad.
        adMob.reportShown(adapterName, BaseAdNetwork.EntryPoint.CompleteLevel, adId, adMob.getPlacementId())
        ad.show(activity) {
            adMob.logInfo("R-Interstitial onUserEarnedReward($adapterName/$adId)")
            CompletedLogTracker.getInstance(activity).countUp(RewardType.REWARDED_INTERSTITIAL, true)
        }
    }
}
