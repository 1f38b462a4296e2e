package app.events

/**
 * Holds the sink that AppLogger.initialize chose for analytics events.
 */
object EventRouter {
    @Volatile
    var sink: EventSink? = null
        private set

    fun setEventSink(sink: EventSink) {
        this.sink = sink
    }
}
