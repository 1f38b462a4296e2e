package app.util

/**
 * The badge states of an item button (GameButton2): 1 shows the item count, 2 the empty mark (none
 * left), 3 the active mark.
 */
object MarkerPhase {
    /** The badge state (1..3) as its index from 0. */
    fun ordinalOf(state: Int): Int = state - 1
}
