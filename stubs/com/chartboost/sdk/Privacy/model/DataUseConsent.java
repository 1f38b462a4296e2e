// Stand-in for the Chartboost SDK's data-use consent base.
package com.chartboost.sdk.Privacy.model;

public abstract class DataUseConsent {
    public abstract String getPrivacyStandard();

    public abstract Object getConsent();
}
