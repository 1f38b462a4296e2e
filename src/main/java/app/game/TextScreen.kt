/*
 * Full-screen dialog that shows one wrapped, centred white label at 640, 960, half of the 1280 and
 * 1920 passed to the dialog. The label is created empty in init and filled through setText, which
 * refreshes its layout, and update refreshes it again. A touch while the dialog is visible and
 * touch-enabled starts pressListener and then fires clickListener with the code -1000.
 */
package app.game

import android.content.Context
import android.graphics.Typeface
import app.ui.GlTouchTarget as GlDialog
import app.graphics.GlRenderer
import app.locale.Language
import app.text.Anchor
import app.text.Anchor as HAlign
import app.text.Anchor as HorizontalAlign
import app.text.WrappedText
import app.ui.event.ActionListener
import app.ui.event.Controllable
import gfx.Assets
import javax.microedition.khronos.opengles.GL10

/**
 * Dialog that displays a single centered text label.
 */
abstract class TextScreen constructor (c:Context, f:Typeface,
                                       language:Language, screenWidth:Int, screenHeight:Int):GlDialog(c,
        screenWidth, screenHeight, 1280.0f, 1920.0f, 0.93f,
        0.0f, 640.0f, Assets.COMMON) {


    var clickListener:ActionListener? = null
    val label: WrappedText
    var pressListener:Controllable? =  null
    var touchEnabled = true

    init {
        // The font height is fitted for this typeface to 70% of 160, which is 112.
        val h = GlRenderer.fontHeight(f, 160 * 0.7f)
        label = createText("", h, f, language.info, HorizontalAlign.CENTER,
                1100.0f, 1.1f)
        fillsScreen = true
        // The dialog covers the whole screen and cannot be dismissed, so it leaves only through
        // its listeners.
        dismissible = false
    }

    override fun draw(gl:GL10) {
        if (!visible) {
            return
        }
        super.draw(gl)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        drawText(gl, label, 640.0f, 960.0f, Anchor.CENTER, HAlign.CENTER, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f)
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Sets the text the label should display.
     */
    fun setText(text: String) {
        label.setText(text)
        label.refresh()
    }

    override fun update() {
        label.refresh()
    }

    /**
     * pressListener runs before clickListener; a hidden or touch-disabled screen fires neither but
     * still returns true.
     */
    override fun onTouch(world_x:Float, world_y:Float):Boolean {
        if (visible && touchEnabled) {
            if (pressListener != null) {
                pressListener!!.start()
            }
            if (clickListener != null) {
                clickListener!!.onAction(this, -1000)
            }
        }
        return true
    }

}

private fun GlRenderer.fontHeight(typeface: Typeface, height: Float) = fitTextSize(typeface, height)
