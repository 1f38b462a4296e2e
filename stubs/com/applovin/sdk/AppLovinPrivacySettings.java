// Stand-in for the AppLovin privacy settings: keeps the consent flag.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static volatile boolean userConsent;

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        userConsent = hasUserConsent;
    }

    public static boolean hasUserConsent(Context context) {
        return userConsent;
    }
}
