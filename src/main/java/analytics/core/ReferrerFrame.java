/*
 * Frame around a w2_2 payload that always reports the REFERRER type and inherits everything else
 * from BaseFrame.
 */
package analytics.core;

public final class ReferrerFrame extends BaseFrame {
    public ReferrerFrame(com.flurry.sdk.w2_2 payload) {
        super(payload);
    }

    @Override
    public final com.flurry.sdk.x2_2 getType() {
        return com.flurry.sdk.x2_2.REFERRER;
    }
}
