package app.ui

import android.content.Context
import app.graphics.GlRenderer
import app.settings.BoardSizesHolder
import app.sprite.BaseSprite
import app.text.Anchor
import app.text.TextLabel
import app.texture.TextureSet
import app.ui.event.ActionListener
import app.ui.event.InputHandler
import layout.Layout
import render.BitmapRes
import texture.GlTexture
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A part made of sprites (addPart) over its own sheets, with a fade, and a text area whose text
 * scrolls when it is taller than the area. Touches go to the sprites (their clicks to
 * partClickListener); subclasses hook onDown, onMove, onUp and onTap (a down and up close
 * together).
 */
open class BaseScreen(
    context: Context,
    val screenWidth: Int,
    val screenHeight: Int,
    val orientation: Layout.Orientation,
    vararg sheets: BitmapRes
) : BaseView(context), GlTexture, InputHandler {

    private val parts = mutableListOf<BaseSprite>()
    private val textures = TextureSet(*sheets)

    var partClickListener: ActionListener? = null

    /** Touches that no sprite takes stop here rather than reach the parts below. */
    var blocksTouches = false

    /** Set false to fade the part out and hide it, true to show it again. */
    override var isActive = true
        set(value) {
            field = value
            if (value) {
                visible = true
                if (fade.step <= 0f) fade.step = 1f / max(BoardSizesHolder.sizes.outerSize, 1)
            }
        }

    class Fade {
        var value = 1f
        var step = 0f
    }

    val fade = Fade()

    /** The fade as the alpha to draw with. */
    fun fadeAlpha(): Float = fade.value * fade.value

    /** Fades in from 0 over the given frames. */
    fun fadeIn(frames: Int) {
        fade.value = 0f
        fade.step = 1f / max(frames, 1)
    }

    private var textTop = 0f
    private var textBottom = 0f
    private var textHeight = 0f
    private var scroll = 0f
    private var downX = 0f
    private var downY = 0f
    private var lastY = 0f
    private var dragging = false

    fun addPart(part: BaseSprite) {
        part.clickListener = ActionListener { source, param -> partClickListener?.onAction(source, param) }
        parts.add(part)
    }

    override fun animate() {
        super.animate()
        if (!isActive) {
            fade.value -= 1f / max(BoardSizesHolder.sizes.outerSize, 1)
            if (fade.value <= 0f) {
                fade.value = 0f
                visible = false
            }
        } else if (fade.step > 0f) {
            fade.value = min(1f, fade.value + fade.step)
            if (fade.value >= 1f) fade.step = 0f
        }
        for (p in parts) p.updateAnimation()
    }

    /** The area, between top and bottom, that a text of textHeight scrolls in. */
    fun setTextArea(top: Float, bottom: Float, textHeight: Float) {
        textTop = top
        textBottom = bottom
        this.textHeight = textHeight
        setScroll(scroll)
    }

    private val maxScroll get() = max(0f, textHeight - (textTop - textBottom))

    fun setScroll(value: Float) {
        scroll = value.coerceIn(0f, maxScroll)
    }

    fun resetScroll() {
        textHeight = 0f
        scroll = 0f
    }

    fun textHeight(label: TextLabel): Float = label.measure().second

    /**
     * Draws label against (x, y) moved by the scroll, cut to the text area once one is set;
     * returns whether there was text to draw.
     */
    fun drawText(gl: GL10, label: TextLabel, x: Float, y: Float, anchor: Anchor, vertical: Anchor, z: Float, r: Float, g: Float, b: Float, a: Float): Boolean {
        if (label.text.isEmpty()) return false
        val clip = textTop > textBottom
        if (clip) {
            gl.glEnable(GL10.GL_SCISSOR_TEST)
            gl.glScissor(0, textBottom.toInt(), screenWidth, (textTop - textBottom).toInt())
        }
        label.draw(gl, x, y + scroll, 1f, 1f, z, anchor, vertical, r, g, b, a)
        if (clip) gl.glDisable(GL10.GL_SCISSOR_TEST)
        return true
    }

    /** A bar at x, width wide, showing the scrolled part of the text; none when it all fits. */
    fun drawScrollBar(gl: GL10, x: Float, width: Float, r: Float, g: Float, b: Float, a: Float) {
        val area = textTop - textBottom
        if (maxScroll <= 0f || area <= 0f) return
        val barHeight = area * area / textHeight
        val top = textTop - (area - barHeight) * scroll / maxScroll
        GlRenderer.fillRect(gl, x - width / 2f, top, x + width / 2f, top - barHeight, r, g, b, a)
    }

    override fun load(context: Context, gl: GL10) = textures.load(context, gl)

    override fun unload(gl: GL10) = textures.unload(gl)

    override fun reset() {
        textures.reset()
        invalidateTextures()
        onReset()
    }

    /** The GL context is gone: text labels are to be built again. */
    open fun invalidateTextures() {}

    open fun onReset() {}

    /** Whether this part takes the touch at (x, y); a refused one goes on to the parts below. */
    open fun isTouchAllowed(x: Float, y: Float): Boolean = true

    private inline fun offer(handle: BaseSprite.() -> Boolean): Boolean {
        for (i in parts.indices.reversed()) if (parts[i].visible && parts[i].handle()) return true
        return false
    }

    open fun onDown(x: Float, y: Float): Boolean = offer { onTouchDown(x, y) }

    open fun onMove(x: Float, y: Float): Boolean = offer { onTouchMove(x, y) }

    open fun onUp(x: Float, y: Float): Boolean = offer { onTouchUp(x, y) }

    open fun onTap(x: Float, y: Float): Boolean = false

    override fun onTouchDown(x: Float, y: Float): Boolean {
        if (!isActive || !isTouchAllowed(x, y)) return false
        downX = x
        downY = y
        lastY = y
        dragging = maxScroll > 0f && y in textBottom..textTop
        return onDown(x, y) || blocksTouches
    }

    override fun onTouchMove(x: Float, y: Float): Boolean {
        if (!isActive || !isTouchAllowed(x, y)) return false
        if (dragging) setScroll(scroll + y - lastY)
        lastY = y
        return onMove(x, y) || blocksTouches
    }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        if (!isActive || !isTouchAllowed(x, y)) return false
        dragging = false
        val handled = onUp(x, y)
        val slop = screenWidth / 30f
        val tap = abs(x - downX) < slop && abs(y - downY) < slop && onTap(x, y)
        return tap || handled || blocksTouches
    }

    override fun onTouchCancel(x: Float, y: Float): Boolean {
        dragging = false
        for (p in parts) p.onTouchCancel(x, y)
        return isActive && blocksTouches
    }
}
