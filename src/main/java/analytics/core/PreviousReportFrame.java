/*
 * Frame around a w2_2 payload whose type is always PREVIOUS_SUCCESSFUL_REPORT; timestamps and
 * flags come from BaseFrame.
 */
package analytics.core;

public final class PreviousReportFrame extends BaseFrame {
    public PreviousReportFrame(com.flurry.sdk.w2_2 payload) {
        super(payload);
    }

    @Override
    public final com.flurry.sdk.x2_2 getType() {
        return com.flurry.sdk.x2_2.PREVIOUS_SUCCESSFUL_REPORT;
    }
}
