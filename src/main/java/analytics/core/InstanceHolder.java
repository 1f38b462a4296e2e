/*
 * Lazily created singleton. getInstance holds the class lock, builds the holder with kind 0 on the
 * first call and returns the same object afterwards; the constructor ignores kind.
 */
package analytics.core;

public final class InstanceHolder {
    public static InstanceHolder instance = null;

    public InstanceHolder(int kind) {
    }

    public static synchronized InstanceHolder getInstance() {
        if (instance == null) {
            instance = new InstanceHolder(0);
        }
        return instance;
    }
}
