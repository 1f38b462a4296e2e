/*
 * Game button whose label is the picture's texture, tinted by a style. applyStyle copies a
 * ButtonStyle's colour into the enabled tint and its outlined flag into disabled. drawLabel starts
 * from the intensity that GameButton passes and multiplies in that tint while the button is
 * enabled. While the button is hovered or pressed, it swaps in the current DigitColor text colour
 * unless the picture is not enabled or the style is outlined.
 */
package app.game

import android.content.Context
import app.graphics.GlRenderer
import app.math.MathUtil
import app.sudoku.DigitColor
import javax.microedition.khronos.opengles.GL10

/**
 * GameButton with a style.
 */
class StyledGameButton(context:Context, width:Int, height:Int, x:Float, y:Float,
                       w:Float, h:Float,
                       pict: GameButtonPict):
        GameButton(context, width, height, x, y, w, h, pict) {

    var disabled:Boolean = false

    /**
     * Red value of label color when enabled.
     */
    var enabledRed: Float = 1.0f
    /**
     * Green value of label color when enabled.
     */
    var enabledGreen: Float = 1.0f
    /**
     * Blue value of label color when enabled.
     */
    var enabledBlue: Float = 1.0f

    /**
     * Sets the button style.
     */
    fun applyStyle(style: ButtonStyle) {
        enabledRed = style.red
        enabledGreen = style.green
        enabledBlue = style.blue
        // Within this class, disabled only stops the hover colour in drawLabel; outlined styles
        // set it.
        disabled = style.outlined
    }

    override fun drawLabel(gl:GL10, x1:Float, y1:Float, w1:Float, h1:Float, color:Float) {
        var r = color
        var g = color
        var b = color
        if (isEnabled()) {
            r *= enabledRed
            g *= enabledGreen
            b *= enabledBlue
        }
        if (isHovered() || pressed) {
            if (buttonPict.enabled && !disabled) {
                r = DigitColor.store.textRed
                g = DigitColor.store.textGreen
                b = DigitColor.store.textBlue
            }
        }
        // The label takes 70% of the shorter side; for example, 100 by 80 gives 56.
        val size = 0.7f * MathUtil.min(w1, h1)
        GlRenderer.drawTexture(gl, x1, y1, size, size, buttonPict.bitmapRes.textureId, buttonPict.texture, r, g, b, animator.alpha)
    }

    enum class ButtonStyle constructor(val red: Float, val green: Float, val blue: Float, val outlined: Boolean) {
        TRANSPARENT(1.0f, 1.0f, 1.0f, true),
        WHITE(1.0f, 1.0f, 1.0f, false),
        RED(0.8627451f, 0.023529412f, 0.023529412f, true),
        GRAY(0.4f, 0.4f, 0.4f, true)
    }

}

private val DigitColor.Companion.store get() = current
