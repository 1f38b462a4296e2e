// Stand-in for the Chartboost SDK 8.x static API (no ad server here). Once started, caching a
// location stores an empty ad (or fails with NO_AD_FOUND while noFill is set, from the system
// property ads.nofill when it names "chartboost"); showing it calls the delegate in the SDK's order
// on the main looper. Before startWithAppId, caching fails with SESSION_NOT_STARTED.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.DataUseConsent;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    public static volatile boolean noFill = System.getProperty("ads.nofill", "").contains("chartboost");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewardedVideos = new HashSet<>();
    private static volatile boolean started;
    private static volatile ChartboostDelegate delegate;
    private static DataUseConsent consent;

    public static void addDataUseConsent(Context context, DataUseConsent dataUseConsent) {
        consent = dataUseConsent;
    }

    /**
     * The app id and signature are never checked here, so any values start the session, while
     * Chartboost validates them with its server.
     */
    public static void startWithAppId(Context context, String appId, String appSignature) {
        started = true;
        MAIN.post(() -> {
            ChartboostDelegate d = delegate;
            if (d != null) d.didInitialize();
        });
    }

    /**
     * Auto-caching is ignored in this stub, so nothing is cached again after a show, unlike the
     * SDK, which refills the location itself when it is on.
     */
    public static void setAutoCacheAds(boolean autoCache) {}

    /**
     * The version is a fixed string here, not the version of a real SDK build.
     */
    public static String getSDKVersion() {
        return "8.0.0-standin";
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static boolean hasInterstitial(String location) {
        synchronized (interstitials) { return interstitials.contains(location); }
    }

    public static boolean hasRewardedVideo(String location) {
        synchronized (rewardedVideos) { return rewardedVideos.contains(location); }
    }

    public static void cacheInterstitial(String location) {
        cache(location, interstitials, false);
    }

    public static void cacheRewardedVideo(String location) {
        cache(location, rewardedVideos, true);
    }

    private static void cache(String location, Set<String> store, boolean rewarded) {
        MAIN.post(() -> {
            ChartboostDelegate d = delegate;
            CBError.CBImpressionError error = !started ? CBError.CBImpressionError.SESSION_NOT_STARTED
                    : noFill ? CBError.CBImpressionError.NO_AD_FOUND : null;
            if (error == null) {
                synchronized (store) { store.add(location); }
            }
            if (d == null) return;
            if (rewarded) {
                if (error == null) d.didCacheRewardedVideo(location); else d.didFailToLoadRewardedVideo(location, error);
            } else {
                if (error == null) d.didCacheInterstitial(location); else d.didFailToLoadInterstitial(location, error);
            }
        });
    }

    public static void showInterstitial(String location) {
        boolean had;
        synchronized (interstitials) { had = interstitials.remove(location); }
        MAIN.post(() -> {
            ChartboostDelegate d = delegate;
            if (d == null) return;
            if (!had) {
                d.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            } else if (d.shouldDisplayInterstitial(location)) {
                d.willDisplayInterstitial(location);
                d.didDisplayInterstitial(location);
                d.didCompleteInterstitial(location);
                d.didDismissInterstitial(location);
                d.didCloseInterstitial(location);
            }
        });
    }

    public static void showRewardedVideo(String location) {
        boolean had;
        synchronized (rewardedVideos) { had = rewardedVideos.remove(location); }
        MAIN.post(() -> {
            ChartboostDelegate d = delegate;
            if (d == null) return;
            if (!had) {
                d.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
            } else if (d.shouldDisplayRewardedVideo(location)) {
                d.willDisplayVideo(location);
                d.didDisplayRewardedVideo(location);
                d.didCompleteRewardedVideo(location, 1);
                d.didDismissRewardedVideo(location);
                d.didCloseRewardedVideo(location);
            }
        });
    }
}
