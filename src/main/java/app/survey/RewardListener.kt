package app.survey

import android.app.Activity
import android.content.Context
import theoremreach.com.theoremreach.TheoremReachRewardListener

/**
 * Credits the jewels a finished survey pays, through saveJewel, and logs what it reports: the text
 * of the reward and the wallet after it.
 */
class RewardListener(
    private val manager: SurveyManager,
    private val saveJewel: (Context, Int) -> Pair<String, String>,
    private val activity: Activity
) : TheoremReachRewardListener {
    override fun onReward(quantity: Int) {
        val (reward, wallet) = saveJewel(activity, quantity)
        manager.logInfo("onReward quantity:$quantity reward:$reward wallet:$wallet")
    }
}
