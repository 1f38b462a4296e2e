// Stand-in for the AppLovin ad service: answers a zone load on the main looper.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    static void answer(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AppLovinSdk.noFill) {
                listener.failedToReceiveAd(204);
            } else {
                listener.adReceived(new AppLovinAd(zoneId));
            }
        });
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        answer(zoneId, listener);
    }
}
