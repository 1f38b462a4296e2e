// Stand-in for the Chartboost SDK's error enums.
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError {
        NO_AD_FOUND, SESSION_NOT_STARTED
    }

    public enum CBClickError {
        URI_INVALID
    }
}
