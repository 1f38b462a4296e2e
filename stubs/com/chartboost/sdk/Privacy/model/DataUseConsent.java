// Stand-in for the Chartboost SDK's data-use consent base.
package com.chartboost.sdk.Privacy.model;

public abstract class DataUseConsent {
}
