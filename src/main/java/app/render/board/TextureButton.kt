package app.render.board

import android.content.Context
import app.color.RgbaColor
import app.sprite.SizedSprite
import app.text.Anchor
import app.ui.BaseView
import app.ui.event.InputHandler
import gfx.Assets
import texture.Texture
import javax.microedition.khronos.opengles.GL10

/**
 * A square button of the common sheet, size pixels wide, centred on (x, y) counted from its anchor
 * edge; it draws its textures (drawBackground) and a label (drawLabel), shrinks while pressed, and
 * a click goes to clickListener or, without one, to its layer (press).
 */
open class TextureButton(
    context: Context,
    val screenWidth: Int,
    val screenHeight: Int,
    x: Float,
    y: Float,
    size: Float,
    /** Icon size as a part of the button size (0 for none). */
    val layoutSpec: Float,
    vararg val textures: Texture
) : BaseView(context), InputHandler {

    val sprite = SizedSprite(x, y, size, size)
    val color = RgbaColor()
    /** Width over height of the drawn face. */
    val baseSize = 1f
    var sizeScale = 1f
    private var anchor = Anchor.BOTTOM

    /** Appearance: alpha. */
    class Scale {
        var alpha = 1f
    }

    val scale = Scale()

    fun setScale(scale: Float) {
        sizeScale = scale
    }

    /** The edge x and y are counted from: y from the top for TOP, x from the right for RIGHT. */
    fun setAnchor(anchor: Anchor) {
        this.anchor = anchor
    }

    /** GL id of the sheet that a face lies on; all faces (0 is the first) are on the common sheet. */
    @Suppress("UNUSED_PARAMETER")
    fun texture(face: Int): Int = Assets.COMMON.textureId

    private fun centerX() = if (anchor == Anchor.RIGHT || anchor == Anchor.END) screenWidth - sprite.x else sprite.x

    private fun centerY() = if (anchor == Anchor.TOP) screenHeight - sprite.y else sprite.y

    override fun animate() {
        super.animate()
        sprite.updateAnimation()
    }

    override fun draw(gl: GL10) {
        val pressScale = sprite.displayHeight
        val alpha = color.alpha * scale.alpha * sprite.alpha
        drawBackground(gl, centerX(), centerY(), pressScale, 0f, alpha)
        drawLabel(gl, centerX(), centerY(), pressScale, 0f, alpha)
    }

    /** Draws the faces, layoutSpec of the button (tw, th: centre; parentBaseScale: current size). */
    protected open fun drawBackground(gl: GL10, tw: Float, th: Float, parentBaseScale: Float, parentScale: Float, effectiveAlpha: Float) {
        val side = parentBaseScale * layoutSpec * sizeScale
        for (i in textures.indices) {
            app.graphics.GlRenderer.drawTexture(gl, tw, th + parentScale, baseSize * side, side, texture(i), textures[i],
                effectiveAlpha * color.red, effectiveAlpha * color.green, effectiveAlpha * color.blue, effectiveAlpha)
        }
    }

    protected open fun drawLabel(gl: GL10, tw: Float, th: Float, parentBaseScale: Float, parentScale: Float, effectiveAlpha: Float) {}

    private fun local(x: Float, y: Float) = Pair(
        if (anchor == Anchor.RIGHT || anchor == Anchor.END) screenWidth - x else x,
        if (anchor == Anchor.TOP) screenHeight - y else y
    )

    override fun onTouchDown(x: Float, y: Float): Boolean = local(x, y).let { sprite.onTouchDown(it.first, it.second) }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        val (lx, ly) = local(x, y)
        if (sprite.clickListener == null && sprite.pressed && sprite.containsPoint(lx, ly)) {
            sprite.onTouchCancel(lx, ly)
            scene?.press(this)
            return true
        }
        return sprite.onTouchUp(lx, ly)
    }

    override fun onTouchMove(x: Float, y: Float): Boolean = local(x, y).let { sprite.onTouchMove(it.first, it.second) }

    override fun onTouchCancel(x: Float, y: Float): Boolean = local(x, y).let { sprite.onTouchCancel(it.first, it.second) }
}
