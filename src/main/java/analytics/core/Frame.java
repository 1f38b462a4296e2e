/*
 * Contract for frames: a type, creation timestamps, JSON text, the payload, a flag byte and an
 * active state.
 */
package analytics.core;

public interface Frame {
    com.flurry.sdk.x2_2 getType();

    long getTimestamp();

    long getElapsedRealtime();

    String toJsonString();

    com.flurry.sdk.w2_2 getPayload();

    byte getFlags();

    boolean isActive();
}
