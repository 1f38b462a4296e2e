// Stand-in for Google Mobile Ads (no ad server here): an ad request. Its network extras (such as
// "npa") would go to the ad server, which the stand-in has not, so they are taken and not kept.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

public class AdRequest {
    private AdRequest() {
    }

    /** True when this device's hashed id (MD5 of ANDROID_ID) is among the configured test device ids. */
    public boolean isTestDevice(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update((androidId == null ? "emulator" : androidId).getBytes());
            String hash = String.format(Locale.US, "%032X", new BigInteger(1, md5.digest()));
            return MobileAds.getRequestConfiguration().getTestDeviceIds().contains(hash);
        } catch (Exception e) {
            return false;
        }
    }

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
