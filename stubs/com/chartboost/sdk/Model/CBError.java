// Stand-in for the Chartboost SDK's error enums.
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError {
        INTERNAL, INTERNET_UNAVAILABLE, NO_AD_FOUND, SESSION_NOT_STARTED, ASSETS_DOWNLOAD_FAILURE
    }

    public enum CBClickError {
        URI_INVALID, URI_UNRECOGNIZED, INTERNAL
    }
}
