// Stand-in for the AppLovin SDK (no ad server here): one instance per process; loads answer with
// an empty ad, or "no fill" (204) while noFill is set (from the system property ads.nofill when it
// names "applovin").
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static volatile boolean noFill = System.getProperty("ads.nofill", "").contains("applovin");
    private static AppLovinSdk instance;
    private static volatile boolean initialized;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinAdService adService = new AppLovinAdService();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public static void initializeSdk(Context context) {
        getInstance(context);
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
