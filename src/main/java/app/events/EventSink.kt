/*
 * Receives an analytics event: its id and its string parameters.
 */
package app.events

interface EventSink {
    fun logEvent(eventId: String, eventParam: Map<String, String>)
}
