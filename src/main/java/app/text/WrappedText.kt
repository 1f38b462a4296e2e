package app.text

import android.graphics.Paint
import android.graphics.Typeface
import app.language.CjkLanguageInfo
import app.language.LanguageInfo

/**
 * Text broken into lines no wider than maxWidth (0: only at line breaks), between words, or
 * between any two characters for CJK languages; each line aligned by align, lines lineSpacing
 * line heights apart.
 */
class WrappedText(
    text: String,
    textSize: Float,
    typeface: Typeface,
    val info: LanguageInfo,
    val align: Anchor,
    maxWidth: Float,
    override val lineSpacing: Float
) : TextLabel(text, textSize, typeface) {

    var maxWidth: Float = maxWidth
        set(value) {
            if (field != value) refresh()
            field = value
        }

    override fun lines(paint: Paint): List<String> {
        val result = mutableListOf<String>()
        for (paragraph in text.split('\n')) {
            if (maxWidth <= 0f) {
                result.add(paragraph)
                continue
            }
            val pieces = if (info is CjkLanguageInfo) paragraph.map { it.toString() }
            else paragraph.split(' ').mapIndexed { i, w -> if (i == 0) w else " $w" }
            var line = ""
            for (piece in pieces) {
                if (line.isNotEmpty() && paint.measureText(line + piece) > maxWidth) {
                    result.add(line)
                    line = piece.trimStart()
                } else {
                    line += piece
                }
            }
            result.add(line)
        }
        return result
    }

    override fun lineX(lineWidth: Float, width: Float): Float = when (align) {
        Anchor.CENTER -> (width - lineWidth) / 2f
        Anchor.END, Anchor.RIGHT -> width - lineWidth
        else -> 0f
    }
}
