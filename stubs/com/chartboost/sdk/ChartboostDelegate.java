// Stand-in for the Chartboost SDK's delegate: every callback is a no-op unless overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {
    public void didInitialize() {}
    /**
     * The stub's cache never asks this method, while Chartboost consults it before fetching an
     * interstitial.
     */
    public boolean shouldRequestInterstitial(String location) { return true; }
    public boolean shouldDisplayInterstitial(String location) { return true; }
    public void willDisplayInterstitial(String location) {}
    public void didCacheInterstitial(String location) {}
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {}
    public void didDisplayInterstitial(String location) {}
    public void didCompleteInterstitial(String location) {}
    public void didDismissInterstitial(String location) {}
    public void didCloseInterstitial(String location) {}
    public void didClickInterstitial(String location) {}
    public boolean shouldDisplayRewardedVideo(String location) { return true; }
    public void willDisplayVideo(String location) {}
    public void didCacheRewardedVideo(String location) {}
    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {}
    public void didDisplayRewardedVideo(String location) {}
    public void didCompleteRewardedVideo(String location, int reward) {}
    public void didDismissRewardedVideo(String location) {}
    public void didCloseRewardedVideo(String location) {}
    public void didClickRewardedVideo(String location) {}
    public void didCacheInPlay(String location) {}
    public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {}
    public void didFailToRecordClick(String uri, CBError.CBClickError error) {}
}
