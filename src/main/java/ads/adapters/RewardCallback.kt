/*
 * Forwards Google Mobile Ads full-screen callbacks for one rewarded ad showing to its owning
 * AbstractAdMob, tagging each log and report with the placement id and name. On dismissal it reads
 * the shared rewardGranted flag to choose between reporting an impression end and a user skip, so
 * whoever grants the reward must set that flag before dismissal for the view to count as
 * completed.
 */
package ads.adapters

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import java.util.concurrent.atomic.AtomicBoolean

class RewardCallback(val owner: AbstractAdMob, val placementId: String,
                     val placementName: String?, val rewardGranted: AtomicBoolean,
                     val rewardType: BaseAdNetwork.EntryPoint, val activity: Activity)
    : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        // Cleared before reporting so the owner no longer holds an ad that has already been
        // dismissed.
        owner.rewardAd = null
        owner.logInfo("Reward onAdDismissedFullScreenContent($placementId/$placementName)")
        if (rewardGranted.get()) {
            owner.reportImpressionEnd(placementId, rewardType)
        } else {
            // ユーザーの動作による終了
            owner.reportUserSkip(activity, placementId, placementName, owner.getPlacementId())
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        owner.logAdError("Reward onAdFailedToShowFullScreenContent($placementId/$placementName)", adError)
        // The described error is passed both bare and with the placement suffix appended.
        val message0 = owner.describeShowError(adError)
        val message = "$message0 ($placementId/$placementName)"
        owner.onRewardGranted(placementId, placementName, message, message0, owner.getPlacementId())
    }

    override fun onAdImpression() {
        owner.logInfo("Reward onAdImpression($placementId/$placementName)")
    }

    override fun onAdShowedFullScreenContent() {
        owner.logInfo("Reward onAdShowedFullScreenContent($placementId/$placementName)")
    }
}
