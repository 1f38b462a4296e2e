package app.game

import android.content.Context
import app.graphics.GlRenderer
import app.math.MathUtil
import app.settings.GameConst
import app.sprite.SizedSprite
import render.BitmapRes
import com.talderix.easysudokupro.core.AppSettings
import gfx.Assets
import javax.microedition.khronos.opengles.GL10

/**
 * x, y are converted to the centre: x 100 with width 200 gives a centre x of 200, and the centre y
 * is y - height / 2.
 */
abstract class GameButton(c:Context, screenWidth:Int, screenHeight:Int,
                          x:Float, y:Float, width:Float, height:Float, buttonPict:GameButtonPict
): PictButton(c, screenWidth, screenHeight, x + width / 2.0f, y - height/2.0f, width,
        height, Assets.COMMON) {
    var pressed = false
    open var buttonPict: GameButtonPict = buttonPict
    private var available = true

    /** The picture drawn; MarkerGameButton also recolours its ring by it. */
    open fun getPicture() = buttonPict

    open fun setPicture(pict: GameButtonPict) {
        buttonPict = pict
    }

    fun setItem(item: GameButtonPict) = setPicture(item)

    fun setIcon(icon: GameButtonPict) = setPicture(icon)

    /** Whether the level offers this button; a click on an unavailable one tells the player so (GameScreen). */
    fun isAvailable() = available

    fun setAvailable(available: Boolean) {
        this.available = available
    }


    init {
        // Disabled alpha reuses pivotRatio, the same factor that darkens pressed buttons.
        sprite.params.disabledAlpha = GameConst.pivotRatio
        sprite.params.hoverable = false
    }

    override fun draw(gl:GL10) {
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        val sheet = Assets.COMMON
        val textureId = sheet.textureId
        val pivotLight:Float
        // Hovered and pressed look the same: they use the pressed textures and brightness scaled
        // by pivotRatio.
        val pressedOrHovered = isHovered() || pressed
        if (pressedOrHovered) {
            pivotLight = brightness() * GameConst.pivotRatio
        } else {
            pivotLight = brightness()
        }
        // A square sprite on the smaller side keeps the textures from stretching on buttons that
        // are not square.
        val size = MathUtil.min(buttonWidth(), buttonHeight())
        var r = tint.red * pivotLight
        var g = tint.green * pivotLight
        var b = tint.blue * pivotLight
        val alpha = tint.alpha * animator.alpha
        if (pressedOrHovered) {
            //Draw button.
            GlRenderer.drawTexture(gl, centerX(), centerY(), size, size,
                         textureId, sheet.buttonPressed, r, g, b, alpha)
            // The highlight layer uses grey brightness only and ignores the tint.
            GlRenderer.drawTexture(gl, centerX(), centerY(), size, size,
                         textureId, sheet.buttonPressedHighlight, pivotLight, pivotLight, pivotLight, alpha)
        } else {
            //Draw button.
            GlRenderer.drawTexture(gl, centerX(), centerY(), size, size,
                    textureId, sheet.buttonNormal, r, g, b, alpha)
            GlRenderer.drawTexture(gl, centerX(), centerY(), size, size,
                    textureId, sheet.buttonNormalHighlight, pivotLight, pivotLight, pivotLight, alpha)
        }

        //Vertical label offset depends on the pressed state.
        val size_ratio = if (pressedOrHovered) {
            5.0f
        } else {
            15.0f
        }
        // The label offset scales with size: at 192 it is 15 normal and 5 pressed; at 96 it is 7.5
        // and 2.5.
        val offsetY = size * size_ratio / 192.0f
        drawLabel(gl, centerX(), centerY() + offsetY, buttonWidth(), buttonHeight(),
                pivotLight * AppSettings.theme.labelIntensity)

        // Blending is switched off only after the label, so the label is drawn blended too.
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Draws the label of the button.
     * @param w Width of the button.
     * @param h Height of the button.
     * @param color The intensity of the color.
     */
    abstract  fun drawLabel(gl:GL10, x:Float, y:Float, w:Float, h:Float, color:Float)

}

// The names the game buttons use, on the classes that hold them in this version.
private val SizedSprite.params get() = this
private val AppSettings.theme get() = this
internal val GameButton.picture get() = getPicture()
internal val PictButton.appearance get() = animator
internal val PictButton.Animator.opacity get() = alpha
internal val PictButton.isVisible get() = visible
internal val BitmapRes.resId get() = textureId
internal val BitmapRes.id get() = textureId
