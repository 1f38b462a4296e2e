/*
 * Forwards each analytics event and its string parameters unchanged to EventLogger; Appli
 * registers it with Analytics.setListener.
 */
package com.talderix.easysudokupro.core

import com.shared.analytics.AnalyticsListener
import com.shared.app.util.EventLogger

internal class AnalyticsBridge : AnalyticsListener {
    override fun onEvent(event: String, params: Map<String, String>) {
        EventLogger.logEvent(event, params)
    }
}
