/*
 * Holds the platform line separator, read once from the system properties when the class loads.
 */
package analytics.core;

public final class LineSeparators {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
