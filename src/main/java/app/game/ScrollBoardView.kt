package app.game

import android.content.Context
import android.graphics.Typeface
import app.text.Anchor
import app.locale.Language
import app.settings.BoardSizesHolder

class ScrollBoardView(context: Context, typeface: Typeface, languagePack: Language, width: Int, height: Int) : TextScreen(context, typeface, languagePack, width, height) {
    var stepLength = 0
    var frameCounter = 0

    /**
     * The counter is never reset here, so each branch fires once. With stepLength 30 the frame
     * shows at 30 and hides at 90; with 0 it shows and never hides.
     */
    override fun update() {
        synchronized(this) {
            if (frameCounter == stepLength) {
                touchEnabled = true
                show(Anchor.TOP, (BoardSizesHolder.sizes.size * 1.5f).toInt(), 0)
            } else if (frameCounter == stepLength * 3) {
                touchEnabled = false
                dismiss(Anchor.TOP, (BoardSizesHolder.sizes.size * 1.5f).toInt(), 0)
            }
            frameCounter++
        }
    }
}
