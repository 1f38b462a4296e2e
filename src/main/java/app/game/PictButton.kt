package app.game

import android.content.Context
import app.color.RgbaColor
import app.settings.BoardSizesHolder
import app.sprite.SizedSprite
import app.text.Anchor
import app.ui.BaseView
import app.ui.event.InputHandler
import render.BitmapRes
import texture.GlTexture
import javax.microedition.khronos.opengles.GL10

/**
 * A button part drawn from a sheet: sprite is its hit area (press animation, click and press
 * listeners), tint its colour, animator its fade and the slide of frameIn / frameOut.
 */
open class PictButton(
    context: Context,
    val screenWidth: Int,
    val screenHeight: Int,
    centerX: Float,
    centerY: Float,
    width: Float,
    height: Float,
    private val sheet: BitmapRes
) : BaseView(context), GlTexture, InputHandler {

    val sprite = SizedSprite(centerX, centerY, width, height)
    val tint = RgbaColor()
    val animator = Animator()

    /** Shown pressed while set (the chosen number, a mode that is on). */
    var selected = false

    /** Alpha, and the offset of the slide in or out towards an edge. */
    inner class Animator {
        var alpha = 1f
        var offsetX = 0f
        var offsetY = 0f
        internal var state = 0
        internal var frame = 0
        internal var anchor = Anchor.BOTTOM

        internal fun step() {
            if (state == 0) return
            val frames = BoardSizesHolder.sizes.outerSize
            val t = minOf(1f, ++frame / frames.toFloat())
            val out = if (state > 0) 1f - t else t
            val distance = when (anchor) {
                Anchor.TOP, Anchor.BOTTOM -> screenHeight.toFloat()
                else -> screenWidth.toFloat()
            }
            val d = distance * out * out
            offsetX = when (anchor) { Anchor.LEFT, Anchor.START -> -d; Anchor.RIGHT, Anchor.END -> d; else -> 0f }
            offsetY = when (anchor) { Anchor.BOTTOM -> -d; Anchor.TOP -> d; else -> 0f }
            alpha = 1f - out
            if (t >= 1f) {
                if (state < 0) visible = false
                state = 0
            }
        }
    }

    /**
     * Shows the button, sliding in from the anchor edge (GameScreen calls this one when the
     * buttons are to come).
     */
    fun frameOut(anchor: Anchor) {
        visible = true
        animator.anchor = anchor
        animator.state = 1
        animator.frame = 0
        animator.step()
    }

    /** Slides out to the anchor edge, then hides (GameScreen: when the buttons are to leave). */
    fun frameIn(anchor: Anchor) {
        animator.anchor = anchor
        animator.state = -1
        animator.frame = 0
    }

    fun isHovered(): Boolean = sprite.pressed || selected

    override fun isEnabled(): Boolean = sprite.enabled

    fun brightness(): Float = if (sprite.enabled) 1f else sprite.disabledAlpha

    fun buttonWidth(): Float = sprite.displayWidth

    fun buttonHeight(): Float = sprite.displayHeight

    fun centerX(): Float = sprite.x + animator.offsetX

    fun centerY(): Float = sprite.y + animator.offsetY

    fun left(): Float = centerX() - buttonWidth() / 2f

    fun right(): Float = centerX() + buttonWidth() / 2f

    fun top(): Float = centerY() + buttonHeight() / 2f

    fun bottom(): Float = centerY() - buttonHeight() / 2f

    override fun animate() {
        super.animate()
        animator.step()
        sprite.updateAnimation()
    }

    override fun load(context: Context, gl: GL10) = sheet.load(context, gl)

    override fun unload(gl: GL10) = sheet.unload(gl)

    override fun reset() = sheet.reset()

    override fun onTouchDown(x: Float, y: Float) = sprite.onTouchDown(x, y)

    override fun onTouchUp(x: Float, y: Float) = sprite.onTouchUp(x, y)

    override fun onTouchMove(x: Float, y: Float) = sprite.onTouchMove(x, y)

    override fun onTouchCancel(x: Float, y: Float) = sprite.onTouchCancel(x, y)
}
