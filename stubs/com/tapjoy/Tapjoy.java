// Stand-in for the Tapjoy SDK (no ad server here): connect succeeds on the main looper; placements
// of a connected SDK have an empty ad to show, unless noFill is set (from the system property
// ads.nofill when it names "tapjoy").
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {
    public static volatile boolean noFill = System.getProperty("ads.nofill", "").contains("tapjoy");
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean connected;
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        MAIN.post(() -> {
            connected = sdkKey != null && !sdkKey.isEmpty();
            if (listener == null) return;
            if (connected) listener.onConnectSuccess(); else listener.onConnectFailure();
        });
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setDebugEnabled(boolean enabled) {}

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return privacyPolicy;
    }
}
