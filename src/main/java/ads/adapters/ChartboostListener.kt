/*
 * Receives Chartboost SDK callbacks for interstitial, rewarded video and in-play ads and writes
 * each one to the adapter's log with an "interstitial" prefix. The three should* callbacks always
 * return true, so nothing is ever vetoed here. Only the interstitial close callback does more than
 * log: it also reports an impression end to the adapter. The adapter passed in is the only state
 * shared across callbacks.
 */
package ads.adapters

import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Model.CBError

/**
 * Every callback goes through this adapter for logging and reporting.
 */
class ChartboostListener(val network: ChartboostAdapter) : ChartboostDelegate() {

    override fun didInitialize() {
        network.logInfo("interstitial Chartboost SDK is initialized and ready!")
    }

    override fun didDisplayInterstitial(location: String?) {
        network.logInfo("interstitial Interstitial displayed at " + location)
    }

    override fun didCacheInterstitial(location: String?) {
        network.logInfo("interstitial Interstitial cached at " + location)
    }

    override fun didFailToLoadInterstitial(location: String?, error: CBError.CBImpressionError?) {
        // A null error still logs, because concatenating null yields the text "null".
        network.logInfo("interstitial failed to load at " + location + " with error: " + error?.name)
    }

    override fun shouldDisplayInterstitial(location: String?): Boolean {
        network.logInfo("interstitial Should display interstitial at " + location + "?")
        // Returning true lets every interstitial display go ahead with no check here.
        return true
    }

    override fun didCloseInterstitial(location: String?) {
        network.logInfo("interstitial Interstitial closed at " + location)
        // The report uses the adapter's own network name and the fixed CompleteLevel entry point,
        // whatever the location. The rewarded video close callback reports nothing.
        network.reportImpressionEnd(network.networkName, BaseAdNetwork.EntryPoint.CompleteLevel) // xxx this doesn't give the score nor the level
    }

    override fun didClickInterstitial(location: String?) {
        network.logInfo("interstitial Interstitial clicked at " + location)
    }

    override fun shouldDisplayRewardedVideo(location: String?): Boolean {
        // Like the other should* callbacks, this always allows the rewarded video to display.
        network.logInfo("interstitial Should display rewarded video at " + location + "?")
        return true
    }

    override fun didCacheRewardedVideo(location: String?) {
        network.logInfo("interstitial Did cache rewarded video " + location)
    }

    override fun didFailToLoadRewardedVideo(location: String?, error: CBError.CBImpressionError?) {
        // Same null handling as the interstitial failure: a missing error logs as "null".
        network.logInfo("interstitial Rewarded Video failed to load at " + location + " with error: " + error?.name)
    }

    override fun didDisplayRewardedVideo(location: String?) {
        network.logInfo("interstitial Rewarded video displayed at " + location)
    }

    override fun didCloseRewardedVideo(location: String?) {
        network.logInfo("interstitial Rewarded video closed at " + location)
    }

    override fun didClickRewardedVideo(location: String?) {
        network.logInfo("interstitial Rewarded video clicked at " + location)
    }

    override fun didCompleteRewardedVideo(location: String?, reward: Int) {
        // The reward amount is only logged. Nothing is credited from this callback.
        network.logInfo("interstitial Rewarded video completed at " + location + " for reward: " + reward)
    }

    override fun didCacheInPlay(location: String?) {
        network.logInfo("interstitial In Play loaded at " + location)
    }

    override fun didFailToLoadInPlay(location: String?, error: CBError.CBImpressionError?) {
        // Unlike the other failure callbacks, this logs the whole error object through its string
        // form rather than its name.
        network.logInfo("interstitial In play failed to load at " + location + ", with error: " + error)
    }

    override fun willDisplayVideo(location: String?) {
        network.logInfo("interstitial Will display video at " + location)
    }

    override fun didDismissInterstitial(location: String?) {
        network.logInfo("interstitial Interstitial dismissed at " + location)
    }

    override fun didCompleteInterstitial(location: String?) {
        network.logInfo("interstitial Interstitial complete at " + location)
    }

    override fun willDisplayInterstitial(location: String?) {
        network.logInfo("interstitial Will display interstitial at " + location)
    }

    override fun didDismissRewardedVideo(location: String?) {
        network.logInfo("interstitial Rewarded video dismissed at " + location)
    }

    override fun shouldRequestInterstitial(location: String?): Boolean {
        network.logInfo("interstitial Should request interstitial at " + location + "?")
        // Requests are never blocked, whatever the location.
        return true
    }

    override fun didFailToRecordClick(uri: String?, error: CBError.CBClickError?) {
        // The uri goes through a string template, so a null uri prints as "null".
        network.logInfo("interstitial Failed to record click $uri, error: " + error?.name)
    }
}
