package ads.adapters

import android.app.Activity
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Grants the reward of one AdMob rewarded ad. The flag is set first, so RewardCallback counts the
 * dismissal as a view instead of a skip.
 */
class ReportClientIdListener(
    private val rewarded: AtomicBoolean,
    private val owner: AbstractAdMob,
    private val adapterName: String,
    private val adId: String?,
    private val rewardType: BaseAdNetwork.IncentiveType,
    private val activity: Activity,
    private val attempt: Int
) : OnUserEarnedRewardListener {
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        owner.logInfo("Reward onUserEarnedReward($adapterName/$adId) ${rewardItem.amount} ${rewardItem.type} [$attempt]")
        rewarded.set(true)
        owner.grantIncentive(activity, rewardType)
    }
}
