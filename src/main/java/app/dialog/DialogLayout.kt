/*
 * Holds a dialog's loader, font, text and sprite objects, plus a mutable offset, size and alpha
 * that each start at zero.
 */
package app.dialog

import app.graphics.BitmapHolder
import app.housead.AssetLoader
import app.sprite.Sprite
import app.text.WrappedText as LayoutSpec
import app.text.TextLabel as ScrollText

class DialogLayout(
    val assets: AssetLoader, val font: BitmapHolder,
    val layout: LayoutSpec, val bounds: Sprite,
    val style: ScrollText
) {
    var offsetX = 0f; var offsetY = 0f

    var width = 0f; var height = 0f

    var alpha = 0f
}
