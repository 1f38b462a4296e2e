package app.graphics

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import app.text.Anchor
import texture.ButtonStyle
import texture.Texture
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The drawing calls of the GL layers (OpenGL ES 1 vertex arrays, y up, one unit a pixel), text
 * metrics and texture upload. Rectangles are given either by their edges (left, top, right,
 * bottom) or by their centre and size, as each call says. Calls run on the GL thread.
 */
object GlRenderer {

    /**
     * A digit font: the glyph atlas, the glyph scale, a vertical offset (in glyph heights), an
     * optional typeface and the name of the TrueType file the atlas was made from.
     */
    class FontStyle(val texture: ButtonStyle, val scale: Float, val offset: Float, val typeface: Typeface?, val ttfName: String)

    private val vertices: FloatBuffer = floatBuffer(2 * 64)
    private val coords: FloatBuffer = floatBuffer(2 * 64)

    /** Pixel size of each uploaded texture, by GL id, so pixel rectangles can be turned into UVs. */
    private val sizes = ConcurrentHashMap<Int, Pair<Int, Int>>()

    private fun floatBuffer(n: Int): FloatBuffer =
        ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /** Draws a textured (texId != 0) or plain quad between the given edges and UVs. */
    @Synchronized
    private fun quad(
        gl: GL10, l: Float, t: Float, r: Float, b: Float, texId: Int,
        u0: Float, v0: Float, u1: Float, v1: Float, red: Float, green: Float, blue: Float, alpha: Float
    ) {
        vertices.clear()
        vertices.put(l).put(b).put(r).put(b).put(l).put(t).put(r).put(t).flip()
        gl.glColor4f(red, green, blue, alpha)
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices)
        if (texId != 0) {
            coords.clear()
            coords.put(u0).put(v1).put(u1).put(v1).put(u0).put(v0).put(u1).put(v0).flip()
            gl.glEnable(GL10.GL_TEXTURE_2D)
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texId)
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords)
        }
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4)
        if (texId != 0) {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
            gl.glDisable(GL10.GL_TEXTURE_2D)
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
    }

    private fun region(gl: GL10, l: Float, t: Float, r: Float, b: Float, texId: Int, tex: Texture, red: Float, green: Float, blue: Float, alpha: Float) =
        quad(gl, l, t, r, b, texId, tex.u0, tex.v0, tex.u1, tex.v1, red, green, blue, alpha)

    private fun centred(gl: GL10, cx: Float, cy: Float, w: Float, h: Float, texId: Int, tex: Texture, red: Float, green: Float, blue: Float, alpha: Float) =
        region(gl, cx - w / 2f, cy + h / 2f, cx + w / 2f, cy - h / 2f, texId, tex, red, green, blue, alpha)

    /** Draws the region tex of texture texId between the edges. */
    fun drawQuad(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, texId: Int, tex: Texture, r: Float, g: Float, b: Float, a: Float) =
        region(gl, left, top, right, bottom, texId, tex, r, g, b, a)

    /** Like drawQuad: a region stretched over the edges (the middle of a three-piece bar). */
    fun drawStretched(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, texId: Int, tex: Texture, r: Float, g: Float, b: Float, a: Float) =
        region(gl, left, top, right, bottom, texId, tex, r, g, b, a)

    /** Draws a region between the edges. */
    fun drawSprite(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, texId: Int, tex: Texture, r: Float, g: Float, b: Float, a: Float) =
        region(gl, left, top, right, bottom, texId, tex, r, g, b, a)

    /**
     * Draws one cell of a sheet of equal cells (cellW x cellH pixels, its top left corner at pixel
     * (index, row)) centred on (x, y), width sx and height sy.
     */
    fun drawSprite(
        gl: GL10, x: Float, y: Float, sx: Float, sy: Float, texId: Int, index: Int, row: Int, cellW: Int, cellH: Int,
        r: Float, g: Float, b: Float, a: Float
    ) {
        val (w, h) = sizes[texId] ?: return
        quad(
            gl, x - sx / 2f, y + sy / 2f, x + sx / 2f, y - sy / 2f, texId,
            index / w.toFloat(), row / h.toFloat(),
            (index + cellW) / w.toFloat(), (row + cellH) / h.toFloat(), r, g, b, a
        )
    }

    /** Draws the region side of texture face centred on (x, y), radius wide and height high. */
    fun drawTexture(gl: GL10, x: Float, y: Float, radius: Float, height: Float, face: Int, side: Texture, r: Float, g: Float, b: Float, alpha: Float) =
        centred(gl, x, y, radius, height, face, side, r, g, b, alpha)

    /** Draws a region centred on (cx, cy). */
    fun drawIcon(gl: GL10, cx: Float, cy: Float, w: Float, h: Float, texId: Int, tex: Texture, r: Float, g: Float, b: Float, a: Float) =
        centred(gl, cx, cy, w, h, texId, tex, r, g, b, a)

    /** Draws one glyph region centred on (cx, cy). */
    fun drawGlyph(gl: GL10, cx: Float, cy: Float, w: Float, h: Float, texId: Int, tex: Texture, r: Float, g: Float, b: Float, a: Float) =
        centred(gl, cx, cy, w, h, texId, tex, r, g, b, a)

    /** Draws the digit (0..9) of a digit font centred on (cx, cy), scaled by the font's scale. */
    fun drawGlyph(gl: GL10, cx: Float, cy: Float, w: Float, h: Float, font: FontStyle, digit: Int, r: Float, g: Float, b: Float, a: Float) {
        val glyph = font.texture.glyph('0' + digit % 10) ?: return
        centred(gl, cx, cy + font.offset * h, w * font.scale, h * font.scale, font.texture.textureId, glyph, r, g, b, a)
    }

    /**
     * Draws the pixel rectangle (srcX, srcY, srcW, srcH) of texture texId between the edges,
     * repeating it across the width when the quad is wider than srcW pixels.
     */
    fun drawTiledQuad(
        gl: GL10, left: Float, top: Float, right: Float, bottom: Float, texId: Int,
        srcX: Int, srcY: Int, srcW: Int, srcH: Int, r: Float, g: Float, b: Float, a: Float
    ) {
        val (w, h) = sizes[texId] ?: return
        val u0 = srcX / w.toFloat()
        val v0 = srcY / h.toFloat()
        val repeat = if (srcW == 0) 1f else max(1f, (right - left) / srcW)
        quad(gl, left, top, right, bottom, texId, u0, v0, u0 + repeat * srcW / w, v0 + srcH / h.toFloat(), r, g, b, a)
    }

    /** Fills the rectangle between the edges with a plain colour. */
    fun fillRect(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, r: Float, g: Float, b: Float, a: Float) =
        quad(gl, left, top, right, bottom, 0, 0f, 0f, 0f, 0f, r, g, b, a)

    /**
     * Fills a pie slice of the circle around (cx, cy) from angle start to end (radians, counter-
     * clockwise), the whole turned by rotation degrees, in at most segments triangles.
     */
    @Synchronized
    fun drawArc(gl: GL10, cx: Float, cy: Float, segments: Int, radius: Float, start: Float, end: Float, rotation: Float, r: Float, g: Float, b: Float, a: Float) {
        val n = min(max(segments, 1), 62)
        vertices.clear()
        vertices.put(cx).put(cy)
        val turn = Math.toRadians(rotation.toDouble()).toFloat()
        for (i in 0..n) {
            val angle = start + (end - start) * i / n + turn
            vertices.put(cx + radius * cos(angle)).put(cy + radius * sin(angle))
        }
        vertices.flip()
        gl.glColor4f(r, g, b, a)
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices)
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, n + 2)
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
    }

    /** Draws a region centred on (cx, cy), turned by angle degrees around its centre. */
    fun drawRotated(gl: GL10, cx: Float, cy: Float, w: Float, h: Float, angle: Float, texId: Int, tex: Texture, r: Float, g: Float, b: Float, a: Float) {
        gl.glPushMatrix()
        gl.glTranslatef(cx, cy, 0f)
        gl.glRotatef(angle, 0f, 0f, 1f)
        centred(gl, 0f, 0f, w, h, texId, tex, r, g, b, a)
        gl.glPopMatrix()
    }

    /**
     * Draws the characters of text with a digit font, each glyph w x h, the next one (1 + spacing)
     * glyph widths further, anchored at x (CENTER, START/LEFT or END/RIGHT) and centred on y.
     * With shadow, a dark copy is drawn first, a tenth of a glyph lower.
     */
    private fun drawChars(gl: GL10, x: Float, y: Float, w: Float, h: Float, font: FontStyle, text: String, spacing: Float, anchor: Anchor, shadow: Boolean, r: Float, g: Float, b: Float, a: Float) {
        val step = w * (1f + spacing)
        val total = step * (text.length - 1) + w
        val first = when (anchor) {
            Anchor.START, Anchor.LEFT -> x + w / 2f
            Anchor.END, Anchor.RIGHT -> x - total + w / 2f
            else -> x - total / 2f + w / 2f
        }
        if (shadow) drawChars(gl, x, y - h / 10f, w, h, font, text, spacing, anchor, false, 0f, 0f, 0f, a * 0.5f)
        text.forEachIndexed { i, c ->
            val glyph = font.texture.glyph(c) ?: return@forEachIndexed
            centred(gl, first + i * step, y + font.offset * h, w * font.scale, h * font.scale, font.texture.textureId, glyph, r, g, b, a)
        }
    }

    /** Draws a whole number; padded shows at least two digits. */
    fun drawText(gl: GL10, x: Float, y: Float, w: Float, h: Float, font: FontStyle, value: Int, spacing: Float, padded: Boolean, anchor: Anchor, shadow: Boolean, r: Float, g: Float, b: Float, a: Float) =
        drawChars(gl, x, y, w, h, font, if (padded) "%02d".format(Locale.ROOT, value) else value.toString(), spacing, anchor, shadow, r, g, b, a)

    /** Draws a duration as m:ss, or h:mm:ss from an hour on; padded shows mm:ss. */
    fun drawTime(gl: GL10, x: Float, y: Float, w: Float, h: Float, font: FontStyle, millis: Long, spacing: Float, padded: Boolean, anchor: Anchor, r: Float, g: Float, b: Float, a: Float) {
        val seconds = max(millis, 0L) / 1000
        val text = if (seconds >= 3600) "%d:%02d:%02d".format(Locale.ROOT, seconds / 3600, seconds / 60 % 60, seconds % 60)
        else (if (padded) "%02d:%02d" else "%d:%02d").format(Locale.ROOT, seconds / 60, seconds % 60)
        drawChars(gl, x, y, w, h, font, text, spacing, anchor, false, r, g, b, a)
    }

    private fun paint(typeface: Typeface, size: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.typeface = typeface
        textSize = size
    }

    /** Line height (descent - ascent) of text of the given size. */
    fun textHeight(size: Float, typeface: Typeface): Float {
        val m = paint(typeface, size).fontMetrics
        return m.descent - m.ascent
    }

    /** The text size whose line height is height. */
    fun fitTextSize(typeface: Typeface, height: Float): Float {
        val h100 = textHeight(100f, typeface)
        return if (h100 > 0f) height * 100f / h100 else height
    }

    /** The largest text size at which text fits maxWidth and its line height maxHeight. */
    fun fitTextSize(text: String, typeface: Typeface, maxWidth: Float, maxHeight: Float): Float {
        val size = fitTextSize(typeface, maxHeight)
        val width = paint(typeface, size).measureText(text)
        return if (width > maxWidth && width > 0f) size * maxWidth / width else size
    }

    /** Width of text at the given size. */
    fun textWidth(text: String, size: Float, typeface: Typeface): Float = paint(typeface, size).measureText(text)

    /** Uploads a bitmap as a new texture (linear filter, repeat) and returns its GL id. */
    fun upload(gl: GL10, bitmap: Bitmap): Int = upload(gl, bitmap, GL10.GL_LINEAR, GL10.GL_REPEAT)

    fun upload(gl: GL10, bitmap: Bitmap, filter: Int, wrap: Int): Int {
        val ids = IntArray(1)
        gl.glGenTextures(1, ids, 0)
        val id = ids[0]
        gl.glBindTexture(GL10.GL_TEXTURE_2D, id)
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter.toFloat())
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter.toFloat())
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrap.toFloat())
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrap.toFloat())
        val w = bitmap.width
        val h = bitmap.height
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        val rgba = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        for (c in argb) {
            rgba.put((c shr 16).toByte()).put((c shr 8).toByte()).put(c.toByte()).put((c ushr 24).toByte())
        }
        rgba.flip()
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, rgba)
        sizes[id] = w to h
        return id
    }

    fun deleteTexture(gl: GL10, id: Int) {
        sizes.remove(id)
        gl.glDeleteTextures(1, intArrayOf(id), 0)
    }

    /** A square copy of b whose side is the power of two at or above its longer side. */
    fun scaleToPowerOfTwo(b: Bitmap): Bitmap {
        var side = 1
        while (side < max(b.width, b.height)) side *= 2
        return Bitmap.createScaledBitmap(b, side, side, true)
    }
}
