// Stand-in for the Chartboost SDK's GDPR consent.
package com.chartboost.sdk.Privacy.model;

public class GDPR extends DataUseConsent {
    private final GDPR_CONSENT consent;

    public GDPR(GDPR_CONSENT consent) {
        this.consent = consent;
    }

    public enum GDPR_CONSENT {
        NON_BEHAVIORAL, BEHAVIORAL
    }
}
