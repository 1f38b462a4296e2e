// Stand-in for Google Mobile Ads' global settings. noFill makes every load answer "no fill"
// (set from the system property ads.nofill when it names "admob").
package com.google.android.gms.ads;

public class MobileAds {
    public static volatile boolean noFill = System.getProperty("ads.nofill", "").contains("admob");
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static synchronized void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static synchronized RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
