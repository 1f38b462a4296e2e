package app.ui

import android.content.Context
import app.graphics.GlRenderer
import app.render.board.TextureButton
import javax.microedition.khronos.opengles.GL10

/**
 * The bar behind a row of buttons: size pixels wide from x, y high from its anchor edge. It takes
 * no touches itself; while open, its layer keeps every touch from the buttons.
 */
class ActionPad(
    context: Context,
    screenWidth: Int,
    screenHeight: Int,
    x: Float,
    y: Float,
    size: Float,
    layoutSpec: Float
) : TextureButton(context, screenWidth, screenHeight, x + size / 2f, y / 2f, size, layoutSpec) {

    var open = false

    fun isOpen(): Boolean = open

    override fun draw(gl: GL10) {
        val a = color.alpha * scale.alpha
        GlRenderer.fillRect(gl, sprite.x - sprite.baseWidth / 2f, sprite.y * 2f, sprite.x + sprite.baseWidth / 2f, 0f,
            color.red * 0.2f * a, color.green * 0.2f * a, color.blue * 0.2f * a, a)
    }

    override fun onTouchDown(x: Float, y: Float) = false

    override fun onTouchUp(x: Float, y: Float) = false

    override fun onTouchMove(x: Float, y: Float) = false

    override fun onTouchCancel(x: Float, y: Float) = false
}
