/*
 * Lazily created singleton. getInstance creates the single instance while holding the class
 * monitor and returns the same instance on later calls. The two public string fields are not set
 * by the constructor.
 */
package analytics.core;

import java.util.Locale;

public final class VersionInfo {
    public static VersionInfo instance = null;
    public String versionName;
    public String versionSuffix;

    public VersionInfo() {
        String.format(Locale.getDefault(), "Flurry_Android_%d_%d.%d.%d%s%s", 327, 13, 0, 0, "", "");
    }

    public static synchronized VersionInfo getInstance() {
        VersionInfo versionInfo;
        synchronized (VersionInfo.class) {
            if (instance == null) {
                instance = new VersionInfo();
            }
            versionInfo = instance;
        }
        return versionInfo;
    }
}
