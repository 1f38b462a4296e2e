// Stand-in for the AppLovin SDK settings (test device ids only).
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Only test device ids are kept here, while the SDK's settings also hold other options such as
 * verbose logging.
 */
public class AppLovinSdkSettings {
    private List<String> testDeviceAdvertisingIds = new ArrayList<>();

    public synchronized List<String> getTestDeviceAdvertisingIds() {
        return new ArrayList<>(testDeviceAdvertisingIds);
    }

    public synchronized void setTestDeviceAdvertisingIds(List<String> ids) {
        testDeviceAdvertisingIds = new ArrayList<>(ids);
    }

    @Override
    public synchronized String toString() {
        return "AppLovinSdkSettings{testDeviceAdvertisingIds=" + testDeviceAdvertisingIds + "}";
    }
}
