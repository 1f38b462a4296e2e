/*
 * Decides how a closed AppLovin ad is reported, based on a completion flag shared with whoever
 * created this listener.
 */
package ads.adapters

import android.app.Activity
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdDisplayListener
import java.util.concurrent.atomic.AtomicBoolean

class InterstitialDisplayListener(
    private val network: AppLovinNetwork,
    private val completed: AtomicBoolean,
    private val completionType: BaseAdNetwork.EntryPoint,
    private val activity: Activity,
    private val placement: String?,
) : AppLovinAdDisplayListener {
    override fun adDisplayed(p0: AppLovinAd?) {
        network.logInfo("Ad Displayed")
    }

    @Synchronized
    override fun adHidden(p0: AppLovinAd?) {
        network.logInfo("Ad Dismissed")
        // A set flag reports impression end with completionType; otherwise the close is reported
        // as a user skip for this placement.
        if (completed.get()) {
            network.reportImpressionEnd(network.networkName, completionType)
        } else {
            network.reportUserSkip(activity, network.networkName, placement)
        }
    }
}
