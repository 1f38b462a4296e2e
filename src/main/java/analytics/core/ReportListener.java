/*
 * Callback with a start notice and a list of report strings.
 */
package analytics.core;

import java.util.List;

public interface ReportListener {
    void onStart();

    void onReports(List<String> list);
}
