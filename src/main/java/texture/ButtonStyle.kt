package texture

import render.BitmapRes

/**
 * A digit-font atlas of sizePx square: a 4x4 grid of glyphs, "0".."9" then ":", ".", ",", "-",
 * "/" and "+", row by row from the top-left corner.
 */
class ButtonStyle(filter: Filter, wrap: Wrap, fileName: String, val sizePx: Int) :
    BitmapRes(Format.Presets.IMAGE, Mode.NORMAL, fileName, filter, wrap) {

    private val cell = sizePx / 4
    private val glyphs = Array(16) { Texture(it % 4 * cell, it / 4 * cell, cell, cell, sizePx) }

    /** The glyph of c, or null for a character the atlas lacks. */
    fun glyph(c: Char): Texture? {
        val i = if (c in '0'..'9') c - '0' else ":.,-/+".indexOf(c).let { if (it < 0) return null else it + 10 }
        return glyphs[i]
    }

    val digits = Digits()

    inner class Digits {
        val one get() = glyphs[1]
        val two get() = glyphs[2]
        val three get() = glyphs[3]
        val four get() = glyphs[4]
        val five get() = glyphs[5]
        val six get() = glyphs[6]
        val seven get() = glyphs[7]
        val eight get() = glyphs[8]
        val nine get() = glyphs[9]
    }
}
