/*
 * Grants the reward when an AppLovin video ends fully watched, and records completion in a shared
 * flag.
 */
package ads.adapters

import android.app.Activity
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import java.util.concurrent.atomic.AtomicBoolean

class VideoPlaybackListener(
    private val network: AppLovinNetwork,
    private val completed: AtomicBoolean,
    private val activity: Activity,
    private val rewardType: BaseAdNetwork.IncentiveType,
) : AppLovinAdVideoPlaybackListener {
    override fun videoPlaybackBegan(p0: AppLovinAd?) {
        network.logInfo("Video Started")
    }

    @Synchronized
    override fun videoPlaybackEnded(p0: AppLovinAd?, p1: Double, fullyWatched: Boolean) {
        network.logInfo("Video Ended")
        // A partly watched video grants nothing and leaves the flag unset, so an
        // InterstitialDisplayListener holding the same flag reports a skip.
        if (fullyWatched) {
            completed.set(true)
            network.grantIncentive(activity, rewardType)
        }
    }
}
