/*
 * Names 1024x256 strips of the title image in two columns. Row is y / 256 and Col is x / 1024, so
 * stripRow2Col1 starts at (1024, 512). The fields are not declared in row order.
 */
package gfx

import render.BitmapRes
import texture.Texture

class TitleSheet(format: BitmapRes.Format, mode: BitmapRes.Mode, fileName: String) : BitmapRes(format, mode, fileName) {
    val stripRow0Col0 = Texture(0, 0, 1024, 256, 2048)
    val stripRow2Col0 = Texture(0, 512, 1024, 256, 2048)
    val stripRow4Col0 = Texture(0, 1024, 1024, 256, 2048)
    val stripRow0Col1 = Texture(1024, 0, 1024, 256, 2048)
    val stripRow2Col1 = Texture(1024, 512, 1024, 256, 2048)
    val stripRow4Col1 = Texture(1024, 1024, 1024, 256, 2048)
    val stripRow1Col0 = Texture(0, 256, 1024, 256, 2048)

    // unused region of the sheet
    init {
        Texture(1024, 256, 1024, 256, 2048)
    }
}
