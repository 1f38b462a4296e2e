/*
 * Default EventSink from AppLogger.initialize; it passes each event and its parameters to
 * Analytics.
 */
package com.talderix.firebase

import app.analytics.Analytics
import app.events.EventSink

internal class EventLogger : EventSink {
    override fun logEvent(eventId: String, eventParam: Map<String, String>) {
        Analytics.logEvent(eventId, eventParam)
    }
}
