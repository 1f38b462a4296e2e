/*
 * SESSION_ID frame. create packs three longs and a count, in that order, into a t2_2 payload and
 * wraps it.
 */
package analytics.core;

public final class SessionIdFrame extends BaseFrame {
    public SessionIdFrame(com.flurry.sdk.w2_2 payload) {
        super(payload);
    }

    public static SessionIdFrame create(long first, long second, long third, int count) {
        return new SessionIdFrame(new com.flurry.sdk.t2_2(first, second, third, count));
    }

    @Override
    public final com.flurry.sdk.x2_2 getType() {
        return com.flurry.sdk.x2_2.SESSION_ID;
    }
}
