// Stand-in for Google Mobile Ads' ResponseInfo: the stand-in always serves through the AdMob adapter.
package com.google.android.gms.ads;

public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }
}
