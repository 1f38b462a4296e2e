package app.game

import app.anim.FrameIoState
import app.ui.BaseView

/**
 * Told when a part's slide in or out (state) has ended.
 */
fun interface FrameEndListener {
    fun onFrameEnd(part: BaseView, state: FrameIoState)
}
