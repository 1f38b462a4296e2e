/*
 * Takes a SizePair's first and second values as width and height. It wraps them in a k2_2 payload
 * and sends a FrameEvent of kind 1 to c1_2.a().b.
 */
package analytics.core;

public final class PairEventHandler
        implements Handler2 {

    @Override
    public final void handle(Object obj) {
        SizePair sizePair = (SizePair) obj;
        int width = sizePair.first.value;
        int height = sizePair.second.value;
        com.flurry.sdk.k2_2 payload = new com.flurry.sdk.k2_2(width, height);
        FrameEvent frameEvent = new FrameEvent(payload, 1);
        com.flurry.sdk.c1_2.a().b(frameEvent);
    }
}
