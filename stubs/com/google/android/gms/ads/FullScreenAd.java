// Stand-in helper shared by the Google Mobile Ads full-screen ad classes (not an SDK class): loading
// answers on the main looper with an empty ad, or "no fill" while MobileAds.noFill is set; showing
// calls the callbacks in the SDK's order (showed, impression, paid, reward, dismissed), once per ad.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    protected static <T extends FullScreenAd> void answer(String adUnitId, AdLoadCallback<T> callback, T ad) {
        MAIN.post(() -> {
            if (MobileAds.noFill || adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null));
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }

    public ResponseInfo getResponseInfo() { return new ResponseInfo(); }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { this.paidListener = listener; }

    public void setImmersiveMode(boolean immersive) {}

    protected void present(Activity activity, OnUserEarnedRewardListener rewardListener) {
        final FullScreenContentCallback cb = callback;
        final boolean reused = shown;
        shown = true;
        MAIN.post(() -> {
            if (reused) {
                if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
                return;
            }
            if (cb != null) cb.onAdShowedFullScreenContent();
            if (cb != null) cb.onAdImpression();
            if (paidListener != null) paidListener.onPaidEvent(new AdValue(0L, "USD"));
            if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem(1, "reward"));
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
