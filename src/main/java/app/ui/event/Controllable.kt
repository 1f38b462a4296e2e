package app.ui.event

/** Follows a press: started on touch down, stopped on the click, paused on sliding off, cancelled. */
interface Controllable {
    fun start()

    fun stop()

    fun pause()

    fun cancel()
}
