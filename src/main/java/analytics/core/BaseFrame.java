/*
 * Base for frames that wrap a w2_2 payload. The constructor stamps the wall-clock time and the
 * time since boot, and marks the frame active. The final accessors then expose those values, the
 * payload's JSON text and a flag byte, so subclasses supply only getType.
 */
package analytics.core;

import android.os.SystemClock;

import org.json.JSONException;

public abstract class BaseFrame implements Frame {
    public boolean active;
    public long createdAt;
    public long createdElapsed;
    public com.flurry.sdk.w2_2 payload;

    public BaseFrame(com.flurry.sdk.w2_2 payload) {
        createdAt = System.currentTimeMillis();
        createdElapsed = SystemClock.elapsedRealtime();
        this.payload = payload;
        active = true;
    }

    @Override
    public final long getTimestamp() {
        return createdAt;
    }

    @Override
    public final long getElapsedRealtime() {
        return createdElapsed;
    }

    @Override
    public final String toJsonString() {
        try {
            // A JSONException from the payload's a() is printed and an empty string is returned in
            // place of the JSON text.
            return payload.a().toString();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return "";
        }
    }

    @Override
    public final com.flurry.sdk.w2_2 getPayload() {
        return payload;
    }

    @Override
    public final byte getFlags() {
        // The high bit is always set, and the lowest bit is 1 only when the frame is inactive:
        // active gives 0x80 (byte -128) and inactive gives 0x81 (-127).
        return (byte) ((active ? 0 : 1) | 0x80);
    }

    @Override
    public final boolean isActive() {
        return active;
    }
}
