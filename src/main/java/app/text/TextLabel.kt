package app.text

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import app.graphics.GlRenderer
import texture.Texture
import javax.microedition.khronos.opengles.GL10
import kotlin.math.ceil
import kotlin.math.max

/**
 * A line of text drawn with a typeface into a bitmap, uploaded as a texture at the first draw and
 * drawn as a quad tinted by the draw colour. refresh() rebuilds it at the next draw (after a text,
 * typeface or GL context change).
 */
open class TextLabel(text: String, val textSize: Float, var typeface: Typeface) {
    private var content = text
    val text: String get() = content

    private var textureId = 0
    private var uploadedWith: GL10? = null
    private var region: Texture? = null
    private var dirty = true

    /** Size of the drawn text in pixels. */
    var width = 0f
        private set
    var height = 0f
        private set

    fun setText(text: String) {
        content = text
        refresh()
    }

    fun refresh() {
        dirty = true
    }

    protected fun paint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = this@TextLabel.typeface
        textSize = this@TextLabel.textSize
        color = Color.WHITE
    }

    /** The lines to draw; one here, wrapped ones in WrappedText. */
    protected open fun lines(paint: Paint): List<String> = listOf(content)

    protected open val lineSpacing: Float get() = 1f

    /** Where each line starts within the text's width. */
    protected open fun lineX(lineWidth: Float, width: Float): Float = 0f

    private fun build(gl: GL10) {
        if (uploadedWith === gl && textureId != 0) GlRenderer.deleteTexture(gl, textureId)
        val p = paint()
        val m = p.fontMetrics
        val lineHeight = max(m.descent - m.ascent, 1f)
        val lines = lines(p)
        width = max(lines.maxOfOrNull { p.measureText(it) } ?: 0f, 1f)
        height = lineHeight + (lines.size - 1) * lineHeight * lineSpacing
        var side = 1
        while (side < ceil(max(width, height)).toInt()) side *= 2
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, lineX(p.measureText(line), width), i * lineHeight * lineSpacing - m.ascent, p)
        }
        textureId = GlRenderer.upload(gl, bitmap)
        bitmap.recycle()
        uploadedWith = gl
        region = Texture(0, 0, ceil(width).toInt(), ceil(height).toInt(), side)
        dirty = false
    }

    /** Width and height once drawn (or measured now when not drawn yet). */
    fun measure(): Pair<Float, Float> {
        if (dirty) {
            val p = paint()
            val m = p.fontMetrics
            val lines = lines(p)
            return (lines.maxOfOrNull { p.measureText(it) } ?: 0f) to
                max(m.descent - m.ascent, 1f) * (1 + (lines.size - 1) * lineSpacing)
        }
        return width to height
    }

    fun draw(gl: GL10, x: Float, y: Float, z: Float, anchor: Anchor, r: Float, g: Float, b: Float, alpha: Float) =
        draw(gl, x, y, 1f, 1f, z, anchor, Anchor.CENTER, r, g, b, alpha)

    fun draw(gl: GL10, x: Float, y: Float, sx: Float, sy: Float, z: Float, anchor: Anchor, r: Float, g: Float, b: Float, a: Float) =
        draw(gl, x, y, sx, sy, z, anchor, Anchor.CENTER, r, g, b, a)

    /**
     * Draws the text scaled by (sx, sy) and turned z degrees, placed against (x, y) by anchor
     * (START/LEFT, CENTER, END/RIGHT) and vertical (TOP, CENTER, BOTTOM).
     */
    fun draw(gl: GL10, x: Float, y: Float, sx: Float, sy: Float, z: Float, anchor: Anchor, vertical: Anchor, r: Float, g: Float, b: Float, a: Float) {
        if (dirty || textureId == 0 || uploadedWith !== gl) build(gl)
        val w = width * sx
        val h = height * sy
        val cx = when (anchor) {
            Anchor.START, Anchor.LEFT -> x + w / 2f
            Anchor.END, Anchor.RIGHT -> x - w / 2f
            else -> x
        }
        val cy = when (vertical) {
            Anchor.TOP -> y - h / 2f
            Anchor.BOTTOM -> y + h / 2f
            else -> y
        }
        GlRenderer.drawRotated(gl, cx, cy, w, h, z, textureId, region!!, r, g, b, a)
    }
}
