/*
 * Adds one named 960x960 region, at the top-left corner of the board image, to a bitmap resource.
 */
package gfx

import render.BitmapRes
import texture.Texture

class BoardSheet(format: BitmapRes.Format, mode: BitmapRes.Mode, fileName: String) : BitmapRes(format, mode, fileName) {
    val boardBase = Texture(0,0,960,960, 1024
    )
}
