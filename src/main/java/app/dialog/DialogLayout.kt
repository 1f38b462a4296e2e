package app.dialog

import app.graphics.BitmapHolder
import app.housead.AssetLoader
import app.sprite.Sprite
import app.text.WrappedText

/**
 * One showcase row of the house ad dialog: its ad, image, title, button and button caption. The
 * image's height and y, the title's y and the row's height and centre start at zero until assigned.
 */
class DialogLayout(
    val asset: AssetLoader, val bitmap: BitmapHolder,
    val title: WrappedText, val button: Sprite,
    val scroll: WrappedText
) {
    var imageHeight = 0f; var imageY = 0f

    var labelY = 0f; var rowHeight = 0f

    var rowCenter = 0f
}
