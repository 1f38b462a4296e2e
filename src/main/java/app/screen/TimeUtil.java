/*
 * Converts nanoseconds since a nanoTime start into unitNanos units, e.g. 1,000,000 for ms.
 */
package app.screen;

public final class TimeUtil {
    public static long elapsedSince(long start, long unitNanos) {
        return (System.nanoTime() - start) / unitNanos;
    }
}
