/*
 * Frame whose type depends on kind: 0 reports USER_ID and any other value reports FRAME_COUNTER,
 * which is what createCounterFrame produces.
 */
package analytics.core;

public final class FrameCounterFrame extends BaseFrame {
    public final int kind;

    public FrameCounterFrame(com.flurry.sdk.w2_2 payload, int kind) {
        super(payload);
        this.kind = kind;
    }

    public static FrameCounterFrame createCounterFrame() {
        // Reads the stored counter (0 if absent), adds one and writes it back before building the
        // frame. The first call on a fresh store therefore yields 1, and the next yields 2.
        long counter = PrefsStore.getLong3("frame.counter", 0L) + 1L;
        PrefsStore.putLong("frame.counter", counter);
        return new FrameCounterFrame(new com.flurry.sdk.n2_2(counter), 1);
    }

    @Override
    public final com.flurry.sdk.x2_2 getType() {
        switch (kind) {
            case 0:
                return com.flurry.sdk.x2_2.USER_ID;
            default:
                return com.flurry.sdk.x2_2.FRAME_COUNTER;
        }
    }
}
