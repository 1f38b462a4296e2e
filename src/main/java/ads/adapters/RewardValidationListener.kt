/*
 * Turns each negative reward-validation outcome from AppLovin into a log line and an
 * onRewardFailed call on the network, tagged with the placement given at construction.
 */
package ads.adapters

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdRewardListener

class RewardValidationListener(
    private val network: AppLovinNetwork,
    private val placement: String?,
) : AppLovinAdRewardListener {

    override fun userRewardVerified(ad: AppLovinAd?, map: Map<String?, String?>?) {
    }

    /**
     * Each failure path passes its own code (OVER_QUOTA, USER_REJECTED, SHOW_FAILURE,
     * USER_DECLINE) so reports can tell them apart. The SDK response map goes only to the log.
     */
    override fun userOverQuota(ad: AppLovinAd?, map: Map<String?, String?>?) {
        network.logInfo("Reward validation request exceeded quota with response: $map")
        network.onRewardFailed(network.networkName, placement, "userOverQuota", "OVER_QUOTA")
    }

    override fun userRewardRejected(ad: AppLovinAd?, map: Map<String?, String?>?) {
        network.logInfo("Reward validation request was rejected with response: $map")
        network.onRewardFailed(network.networkName, placement, "userRewardRejected", "USER_REJECTED")
    }

    override fun validationRequestFailed(ad: AppLovinAd?, errorCode: Int) {
        network.logInfo("Reward validation request failed with error code: $errorCode")
        // The numeric SDK code is kept in the reason text, while the code field stays the generic
        // SHOW_FAILURE.
        val errorMessage = "validationRequestFailed:$errorCode"
        network.onRewardFailed(network.networkName, placement, errorMessage, "SHOW_FAILURE")
    }

    override fun userDeclinedToViewAd(ad: AppLovinAd?) {
        network.logInfo("User declined to view ad")
        network.onRewardFailed(network.networkName, placement, "userDeclinedToViewAd", "USER_DECLINE")
    }
}
