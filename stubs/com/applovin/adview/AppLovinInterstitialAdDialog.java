// Stand-in for the AppLovin interstitial dialog: shows nothing, and calls the listeners in the SDK's
// order on the main looper (displayed, playback began, playback ended fully watched, hidden).
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdVideoPlaybackListener playbackListener;

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }

    /**
     * The click listener is dropped here, so adClicked never fires, while the real dialog reports
     * taps on the ad to it.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) {}

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) { playbackListener = listener; }

    public void showAndRender(AppLovinAd ad) {
        play(ad, displayListener, playbackListener, null);
    }

    static void play(AppLovinAd ad, AppLovinAdDisplayListener display, AppLovinAdVideoPlaybackListener playback,
                     com.applovin.sdk.AppLovinAdRewardListener reward) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (display != null) display.adDisplayed(ad);
            if (playback != null) playback.videoPlaybackBegan(ad);
            if (reward != null) reward.userRewardVerified(ad, new java.util.HashMap<>());
            if (playback != null) playback.videoPlaybackEnded(ad, 100.0, true);
            if (display != null) display.adHidden(ad);
        });
    }
}
