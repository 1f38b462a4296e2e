/*
 * Draws the house-ad row as a ProgressBanner fixed to Level.HOUSE_AD, whose bar always shows full,
 * whose title moves down, whose subtitle is left out and whose side icon is replaced by a centred
 * house-ad icon. ProgressBanner.draw still sets the layout and calls these overridden hooks in the
 * same order.
 */
package app.level

import android.content.Context
import android.graphics.Typeface
import app.graphics.GlRenderer
import gfx.Assets
import javax.microedition.khronos.opengles.GL10

class HouseAdBanner(context: Context, typeFace: Typeface, buttonWidth: Float, offsetY: Float) :
    ProgressBanner(context, typeFace, buttonWidth, offsetY, Level.HOUSE_AD) {

    constructor(context: Context, typeFace: Typeface, buttonWidth: Int, offsetY: Float) : this(context, typeFace, buttonWidth.toFloat(), offsetY)

    override fun drawSideIcon(
        gl: GL10,
        y: Float,
        left: Float,
        right: Float,
        buttonHeight: Float,
        textureId: Int,
        shade: Float,
        alpha: Float
    ) {
        // The icon is 0.38 of the button height, centred between left and right, with its centre
        // 0.4 icon sizes above y; height 250 gives size 95 and a centre at y + 38.
        val iconSize = buttonHeight * 0.38f
        val assets = Assets.COMMON
        val icon = assets.houseAdIcon

        val iconCenterX = (left + right) / 2f
        val iconCenterY = 0.4f * iconSize + y

        GlRenderer.drawIcon(
            gl,
            iconCenterX,
            iconCenterY,
            iconSize,
            iconSize,
            assets.textureId,
            icon,
            shade,
            shade,
            shade,
            alpha
        )
    }

    override fun drawTitle(
        gl: GL10,
        centerX: Float,
        y: Float,
        buttonHeight: Float,
        shade: Float,
        alpha: Float
    ) {
        // Passes y lowered by 0.4 of buttonHeight, and the base then adds 0.18, so the title sits
        // 0.22 of the height below y (55 at height 250).
        super.drawTitle(
            gl,
            centerX,
            y - 0.2f * buttonHeight * 2,
            buttonHeight,
            shade,
            alpha
        )
    }

    override fun setProgress(progress: Float) {
        // Ignores the argument, so the bar is always drawn full and takes the high colour band.
        super.setProgress(100f)
        setScale(0.2f)
    }

    /**
     * Draws nothing, so the row shows no subtitle.
     */
    override fun drawSubTitle(
        gl: GL10,
        centerX: Float,
        y: Float,
        buttonHeight: Float,
        shade: Float,
        alpha: Float
    ) {
    }
}
