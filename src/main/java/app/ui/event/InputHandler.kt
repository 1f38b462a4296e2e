package app.ui.event

/**
 * Receives the touches of its layer, in layer coordinates (y up): down when a finger lands, move
 * while it slides, up when it lifts and cancel when the gesture is taken away. Returns whether
 * the touch was used, which stops it from reaching the parts below.
 */
interface InputHandler {
    fun onTouchDown(x: Float, y: Float): Boolean

    fun onTouchUp(x: Float, y: Float): Boolean

    fun onTouchMove(x: Float, y: Float): Boolean

    fun onTouchCancel(x: Float, y: Float): Boolean

    fun onBackPressed(): Boolean = false

    fun onSecondaryAction(): Boolean = false
}
