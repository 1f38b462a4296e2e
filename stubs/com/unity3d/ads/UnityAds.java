// Stand-in for the Unity Ads SDK 3.7 API (no ad server here): initialize completes on the main
// looper; then every placement is READY with an empty ad (NO_FILL while noFill is set, from the
// system property ads.nofill when it names "unityads"); show calls the listener in the SDK's order
// (start, complete).
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    public static volatile boolean noFill = System.getProperty("ads.nofill", "").contains("unityads");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean initialized;

    public enum PlacementState { READY, NOT_AVAILABLE, NO_FILL }

    public enum UnityAdsInitializationError { INVALID_ARGUMENT }

    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setDebugMode(boolean debugMode) {}

    public static String getVersion() {
        return "3.7.0-standin";
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        MAIN.post(() -> {
            if (gameId == null || gameId.isEmpty()) {
                if (listener != null) listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "empty game id");
                return;
            }
            initialized = true;
            if (listener != null) listener.onInitializationComplete();
        });
    }

    public static PlacementState getPlacementState(String placementId) {
        if (!initialized) return PlacementState.NOT_AVAILABLE;
        return noFill ? PlacementState.NO_FILL : PlacementState.READY;
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        PlacementState state = getPlacementState(placementId);
        MAIN.post(() -> {
            if (listener == null) return;
            if (state != PlacementState.READY) {
                listener.onUnityAdsShowFailure(placementId, initialized ? UnityAdsShowError.NOT_READY : UnityAdsShowError.NOT_INITIALIZED, state.name());
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
