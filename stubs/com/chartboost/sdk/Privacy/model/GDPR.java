// Stand-in for the Chartboost SDK's GDPR consent.
package com.chartboost.sdk.Privacy.model;

public class GDPR extends DataUseConsent {
    private final GDPR_CONSENT consent;

    public GDPR(GDPR_CONSENT consent) {
        this.consent = consent;
    }

    @Override
    public String getPrivacyStandard() {
        return "gdpr";
    }

    @Override
    public Object getConsent() {
        return consent.value;
    }

    public enum GDPR_CONSENT {
        NON_BEHAVIORAL("0"), BEHAVIORAL("1");

        final String value;

        GDPR_CONSENT(String value) {
            this.value = value;
        }
    }
}
