/*
 * Treats every pair as equal, so a stable sort leaves the order unchanged.
 */
package analytics.core;

import java.util.Comparator;

public final class ZeroComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return 0;
    }
}
