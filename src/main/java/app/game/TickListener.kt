package app.game

/**
 * Callback pair for a counter: onTick gets each new value, onReset signals a restart.
 */
interface TickListener {

    /**
     * Called when the counter ticks.
     * @param current the current counter value.
     */
    fun onTick(current:Long)

    /**
     * Called when the timer resets.
     */
    fun onReset()
}
