// Stand-in for the Tapjoy privacy policy: keeps the values it is given.
package com.tapjoy;

public class TJPrivacyPolicy {
    private boolean subjectToGDPR;
    private String userConsent;
    private boolean belowConsentAge;

    public void setSubjectToGDPR(boolean value) { subjectToGDPR = value; }

    public void setUserConsent(String value) { userConsent = value; }

    public void setBelowConsentAge(boolean value) { belowConsentAge = value; }
}
