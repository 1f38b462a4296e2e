// Stand-in for the maio SDK 1.x (no ad server here). After init every zone can show an empty ad,
// unless noFill is set (from the system property ads.nofill when it names "maio"); showing calls the
// current listener in the SDK's order on the main looper (open, started, finished unskipped, closed).
package jp.maio.sdk.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MaioAds {
    public static volatile boolean noFill = System.getProperty("ads.nofill", "").contains("maio");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean initialized;
    private static volatile MaioAdsListenerInterface listener;

    public static void init(Activity activity, String mediaId, MaioAdsListenerInterface maioAdsListener) {
        listener = maioAdsListener;
        MAIN.post(() -> {
            initialized = true;
            MaioAdsListenerInterface l = listener;
            if (l != null) l.onInitialized();
        });
    }

    public static void setMaioAdsListener(MaioAdsListenerInterface maioAdsListener) {
        listener = maioAdsListener;
    }

    public static boolean canShow(String zoneId) {
        return initialized && !noFill && zoneId != null;
    }

    public static void show(String zoneId) {
        boolean can = canShow(zoneId);
        MAIN.post(() -> {
            MaioAdsListenerInterface l = listener;
            if (l == null) return;
            if (!can) {
                l.onFailed(FailNotificationReason.AD_STOCK_OUT, zoneId);
                return;
            }
            l.onOpenAd(zoneId);
            l.onStartedAd(zoneId);
            l.onFinishedAd(30, false, 30, zoneId);
            l.onClosedAd(zoneId);
        });
    }

    public static void setAdTestMode(boolean testMode) {}

    public static String getSdkVersion() {
        return "1.1.0-standin";
    }
}
