/*
 * Immutable pair of an enabled flag and a Destination, both fixed at construction.
 */
package analytics.core;

public final class FlagAndTarget {
    public final boolean enabled;
    public final Destination target;

    public FlagAndTarget(boolean enabled, Destination target) {
        this.enabled = enabled;
        this.target = target;
    }
}
