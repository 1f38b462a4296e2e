package touch

/** A part that shows a pressed state. */
interface TouchListener {
    fun isPressed(): Boolean
}
