/*
 * Opens and later closes a dialog frame on a fixed schedule. Each update advances a counter: at
 * stepLength the frame is shown from the top with touch enabled, and at three times stepLength
 * touch is disabled and the frame is dismissed.
 */
package app.game

import android.content.Context
import android.graphics.Typeface
import app.text.Anchor
import app.locale.Language
import app.settings.BoardSizesHolder

class ScrollBoardView(context: Context, typeface: Typeface, languagePack: Language, width: Int, height: Int) : TextScreen(context, typeface, languagePack, width, height) {
    var stepLength = 0
    var frameCounter = 0

    // The dialog base's names for showing and hiding the frame.
    private var shown get() = visible; set(v) { visible = v }
    private fun showFrame(from: Anchor, frames: Int, delay: Int) = show(from, frames, delay)
    private fun hideFrame(to: Anchor, frames: Int, delay: Int) = dismiss(to, frames, delay)

    override fun update() {
        synchronized(this) {
            // Example: stepLength 20 shows the frame on the 21st update and hides it on the 61st;
            // with baseSize 40 each transition lasts 60 frames. With stepLength 0, only the show
            // branch runs.
            if (frameCounter == stepLength) {
                shown = true
                touchEnabled = true
                showFrame(Anchor.TOP, (BoardSizesHolder.sizes.baseSize * 1.5f).toInt(), 0)
            } else if (frameCounter == stepLength * 3) {
                touchEnabled = false
                hideFrame(Anchor.TOP, (BoardSizesHolder.sizes.baseSize * 1.5f).toInt(), 0)
            }
            frameCounter++
        }
    }
}

private val app.settings.BoardSizes.baseSize get() = size
