/*
 * Draws one level row of a menu as a rounded progress-bar button. The bar is built from nine
 * textured slices, each tinted in a fill or an empty colour and split at the x where the progress
 * ends, then covered by a gloss layer and text. The constructor sizes the button from buttonWidth,
 * creates the title and subtitle labels and places the row by level.levelNo. setProgress stores
 * the value that the next draw reads. draw lays out the bar, then calls drawTitle, drawSubTitle
 * and drawSideIcon, open hooks that subclasses such as HouseAdBanner override.
 */
package app.level

import android.content.Context
import android.graphics.Typeface
import app.graphics.GlRenderer
import app.ui.BaseView as TextDirection
import layout.Layout.Orientation
import app.text.Anchor
import app.text.TextLabel
import app.ui2.BitmapButton
import com.talderix.easysudokupro.core.AppSettings
import gfx.Assets
import javax.microedition.khronos.opengles.GL10

/**
 * The button is 0.68 of buttonWidth wide and 0.25 of it tall, so 1000 gives 680 by 250. The 0,0
 * centre passed here is replaced by the placement init block, the only place offsetY is used.
 */
open class ProgressBanner(
    context: Context,
    typeFace: Typeface,
    buttonWidth: Float,
    offsetY: Float,
    @JvmField val level: Level
) : BitmapButton(context, 0f, 0f, buttonWidth * 0.68f, buttonWidth * 0.25f, Orientation.VERTICAL, Assets.COMMON) {

    @JvmField
    val title: TextLabel

    @JvmField
    val subTitle: TextLabel

    init {
        // The text size is fitted to 0.3 of the button height, read back from BitmapButton, whose
        // constructor has already run; the subtitle uses 0.8 of that size.
        val textSize = GlRenderer.fitTextSize(typeFace, height * 0.3f)
        title = TextLabel(level.label(context), textSize, typeFace)
        // The subtitle string comes from the level's titleRes, through the _subTitleStringResId
        // extension at the end of the file.
        subTitle = TextLabel(context.getString(level._subTitleStringResId), textSize * 0.8f, typeFace)
    }

    /**
     * Percent filled. draw maps 0 to 100 onto the bar's track, and the value starts at 0 until
     * setProgress is called.
     */
    @JvmField
    var progress = 0f

    /**
     * This overload only converts an Int width to Float before delegating.
     */
    constructor(context: Context, typeFace: Typeface, buttonWidth: Int, offsetY: Float, level: Level) :
        this(context, typeFace, buttonWidth.toFloat(), offsetY, level)

    /**
     * Final, so subclasses cannot change how the banner is centred; it only passes the call on to
     * BitmapButton.
     */
    final override fun setCenter(x: Float, y: Float) {
        super.setCenter(x, y)
    }

    init {
        // Rows are stacked one height plus one margin apart, by levelNo. With height 250, margin
        // is 37.5 and the step is 287.5. Level 2 with offsetY 0 gets y 612.5, giving centre x 500
        // for buttonWidth 1000 and centre y 737.5. This block runs after the labels and progress
        // are initialised, in declaration order.
        val margin = 0.15f * height
        val buttonY = height + margin
        val y = offsetY + margin + level.levelNo * buttonY
        super.setCenter(buttonWidth * 0.5f, height * 0.5f + y)
    }

    override fun draw(gl: GL10) {
        // Blending uses a source factor of one with one-minus-source-alpha, the usual setup for
        // colours already multiplied by alpha. It is switched off at the end of draw regardless of
        // its earlier state.
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val assets = Assets.COMMON
        val textureId = assets.textureId

        // The edges are taken around the centre. top is centerY plus half the height, so y grows
        // upward in this drawing.
        val left = centerX - width / 2f

        val top = centerY + height / 2f

        val right = width / 2f + centerX

        val bottom = centerY - height / 2f

        // diameter is the size of the corner slices: the caps are this wide and the top and bottom
        // rows this tall. Height 250 gives 45.
        val diameter = height * 0.18f

        // The track colour tints the unfilled part of the bar. The fill colour is picked from
        // three bands by progress.
        val settings = AppSettings.instance
        val hr = settings.trackRed
        val hg = settings.trackGreen
        val hb = settings.trackBlue

        val ir: Float
        val ig: Float
        val ib: Float

        val value = progress

        // The bands split at a third and at two thirds: 20 takes the low colour, 50 the mid
        // colour, and 66.7 or more the high colour.
        when {
            value < 100f / 3f -> {
                ir = settings.lowRed
                ig = settings.lowGreen
                ib = settings.lowBlue
            }

            value < 2f * 100f / 3f -> {
                ir = settings.midRed
                ig = settings.midGreen
                ib = settings.midBlue
            }

            else -> {
                ir = settings.highRed
                ig = settings.highGreen
                ib = settings.highBlue
            }
        }

        // Both tints are multiplied by hitArea.scale, so the bar follows the same factor as the
        // text shade below.
        val scale = hitArea.scale
        val emptyRed = hr * scale
        val emptyGreen = hg * scale
        val emptyBlue = hb * scale
        val fillRed = ir * scale
        val fillGreen = ig * scale
        val fillBlue = ib * scale

        // inset is a quarter of diameter, and the fill runs from left + inset to right − inset.
        // With left 0, right 680 and diameter 45, inset is 11.25 and progress 50 gives fillRight
        // 340.
        val inset = 16f * diameter / 64f

        val fillLeft = left + inset
        // x where the filled part of the bar ends
        val fillRight = (right - inset - fillLeft) * value / 100f + fillLeft

        // innerLeft and innerRight bound the middle column, and rowTop and rowBottom the middle
        // row. With the numbers above, innerLeft is 45 and innerRight 635.
        val innerLeft = left + diameter
        val innerRight = right - diameter
        val rowTop = top - diameter
        val rowBottom = bottom + diameter

        // Both branches lay out the same nine slices. The pressed branch uses the pressed
        // textures, and its gloss is tinted by hitArea.scale instead of white.
        if (hitArea.pressed) {

            // Left cap, split at the fill edge when it ends inside
            if (innerLeft < fillRight) {
                // The whole cap takes the fill tint only once fillRight is past innerLeft.
                GlRenderer.drawQuad(gl, left, top, innerLeft, rowTop, textureId, assets.pressedBarTopLeft, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, left, rowTop, innerLeft, rowBottom, textureId, assets.pressedBarLeft, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, left, rowBottom, innerLeft, bottom, textureId, assets.pressedBarBottomLeft, fillRed, fillGreen, fillBlue, color.alpha)
            } else {
                val topLeft = assets.pressedBarTopLeft
                // split is how many texels of the tile's width lie left of fillRight. With
                // fillRight 30, diameter 45 and a tile 90 wide, split is 60: texels 0–60 get the
                // fill tint and 60–90 the empty one. fillRight is never below left + inset, so
                // even at progress 0 a quarter of the cap gets the fill tint.
                val split = ((fillRight - left) * topLeft.width / diameter).toInt()
                GlRenderer.drawTiledQuad(gl, left, top, fillRight, rowTop, textureId, topLeft.x, topLeft.y, split, topLeft.height, fillRed, fillGreen, fillBlue, color.alpha)
                val middleLeft = assets.pressedBarLeft
                GlRenderer.drawTiledQuad(gl, left, rowTop, fillRight, rowBottom, textureId, middleLeft.x, middleLeft.y, split, middleLeft.height, fillRed, fillGreen, fillBlue, color.alpha)
                val bottomLeft = assets.pressedBarBottomLeft
                GlRenderer.drawTiledQuad(gl, left, rowBottom, fillRight, bottom, textureId, bottomLeft.x, bottomLeft.y, split, bottomLeft.height, fillRed, fillGreen, fillBlue, color.alpha)
                // The empty piece takes the rest of the tile from x + split. Both pieces keep the
                // whole tile's texel-to-screen scale, up to the truncation of split, so they meet
                // at fillRight.
                GlRenderer.drawTiledQuad(gl, fillRight, top, innerLeft, rowTop, textureId, topLeft.x + split, topLeft.y, topLeft.width - split, topLeft.height, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawTiledQuad(gl, fillRight, rowTop, innerLeft, rowBottom, textureId, middleLeft.x + split, middleLeft.y, middleLeft.width - split, middleLeft.height, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawTiledQuad(gl, fillRight, rowBottom, innerLeft, bottom, textureId, bottomLeft.x + split, bottomLeft.y, bottomLeft.width - split, bottomLeft.height, emptyRed, emptyGreen, emptyBlue, color.alpha)
            }

            // Middle
            if (fillRight < innerLeft) {
                // First case: the fill has not reached the middle column, so all three rows are
                // drawn with the empty tint.
                GlRenderer.drawQuad(gl, innerLeft, top, innerRight, rowTop, textureId, assets.pressedBarTop, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerLeft, rowTop, innerRight, rowBottom, textureId, assets.pressedBarCenter, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerLeft, rowBottom, innerRight, bottom, textureId, assets.pressedBarBottom, emptyRed, emptyGreen, emptyBlue, color.alpha)
            } else if (innerRight < fillRight) {
                GlRenderer.drawQuad(gl, innerLeft, top, innerRight, rowTop, textureId, assets.pressedBarTop, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerLeft, rowTop, innerRight, rowBottom, textureId, assets.pressedBarCenter, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerLeft, rowBottom, innerRight, bottom, textureId, assets.pressedBarBottom, fillRed, fillGreen, fillBlue, color.alpha)
            } else {
                // Third case: the fill ends inside the middle column. Each row is cut at fillRight
                // into a filled and an empty quad, each given the whole slice texture, unlike the
                // caps' sub-rectangles.
                GlRenderer.drawQuad(gl, innerLeft, top, fillRight, rowTop, textureId, assets.pressedBarTop, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerLeft, rowTop, fillRight, rowBottom, textureId, assets.pressedBarCenter, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerLeft, rowBottom, fillRight, bottom, textureId, assets.pressedBarBottom, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, fillRight, top, innerRight, rowTop, textureId, assets.pressedBarTop, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawQuad(gl, fillRight, rowTop, innerRight, rowBottom, textureId, assets.pressedBarCenter, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawQuad(gl, fillRight, rowBottom, innerRight, bottom, textureId, assets.pressedBarBottom, emptyRed, emptyGreen, emptyBlue, color.alpha)
            }

            // Right cap, split at the fill edge when it ends inside
            if (fillRight < innerRight) {
                // The all-empty cap is drawn while fillRight is left of innerRight.
                GlRenderer.drawQuad(gl, innerRight, top, right, rowTop, textureId, assets.pressedBarTopRight, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerRight, rowTop, right, rowBottom, textureId, assets.pressedBarRight, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerRight, rowBottom, right, bottom, textureId, assets.pressedBarBottomRight, emptyRed, emptyGreen, emptyBlue, color.alpha)
            } else {
                val topRight = assets.pressedBarTopRight
                // split counts from innerRight. At progress 100, fillRight is right − inset, so
                // split is three quarters of the tile width and the last quarter keeps the empty
                // tint, mirroring the left cap at progress 0.
                val split = ((fillRight - innerRight) * topRight.width / diameter).toInt()
                GlRenderer.drawTiledQuad(gl, innerRight, top, fillRight, rowTop, textureId, topRight.x, topRight.y, split, topRight.height, fillRed, fillGreen, fillBlue, color.alpha)
                val middleRight = assets.pressedBarRight
                GlRenderer.drawTiledQuad(gl, innerRight, rowTop, fillRight, rowBottom, textureId, middleRight.x, middleRight.y, split, middleRight.height, fillRed, fillGreen, fillBlue, color.alpha)
                val bottomRight = assets.pressedBarBottomRight
                GlRenderer.drawTiledQuad(gl, innerRight, rowBottom, fillRight, bottom, textureId, bottomRight.x, bottomRight.y, split, bottomRight.height, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawTiledQuad(gl, fillRight, top, right, rowTop, textureId, topRight.x + split, topRight.y, topRight.width - split, topRight.height, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawTiledQuad(gl, fillRight, rowTop, right, rowBottom, textureId, middleRight.x + split, middleRight.y, middleRight.width - split, middleRight.height, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawTiledQuad(gl, fillRight, rowBottom, right, bottom, textureId, bottomRight.x + split, bottomRight.y, bottomRight.width - split, bottomRight.height, emptyRed, emptyGreen, emptyBlue, color.alpha)
            }

            // Gloss overlay
            val glossShade = hitArea.scale
            // The gloss is drawn after the bar, so with blending on it lies over both tints,
            // across all nine slices.
            GlRenderer.drawQuad(gl, left, top, innerLeft, rowTop, textureId, assets.pressedGlossTopLeft, glossShade, glossShade, glossShade, color.alpha)
            GlRenderer.drawQuad(gl, innerLeft, top, innerRight, rowTop, textureId, assets.pressedGlossTop, glossShade, glossShade, glossShade, color.alpha)
            GlRenderer.drawQuad(gl, innerRight, top, right, rowTop, textureId, assets.pressedGlossTopRight, glossShade, glossShade, glossShade, color.alpha)
            GlRenderer.drawQuad(gl, left, rowTop, innerLeft, rowBottom, textureId, assets.pressedGlossLeft, glossShade, glossShade, glossShade, color.alpha)
            GlRenderer.drawQuad(gl, innerLeft, rowTop, innerRight, rowBottom, textureId, assets.pressedGlossCenter, glossShade, glossShade, glossShade, color.alpha)
            GlRenderer.drawQuad(gl, innerRight, rowTop, right, rowBottom, textureId, assets.pressedGlossRight, glossShade, glossShade, glossShade, color.alpha)
            GlRenderer.drawQuad(gl, left, rowBottom, innerLeft, bottom, textureId, assets.pressedGlossBottomLeft, glossShade, glossShade, glossShade, color.alpha)
            GlRenderer.drawQuad(gl, innerLeft, rowBottom, innerRight, bottom, textureId, assets.pressedGlossBottom, glossShade, glossShade, glossShade, color.alpha)
            GlRenderer.drawQuad(gl, innerRight, rowBottom, right, bottom, textureId, assets.pressedGlossBottomRight, glossShade, glossShade, glossShade, color.alpha)

        } else {

            // Left cap, split at the fill edge when it ends inside
            if (innerLeft < fillRight) {
                GlRenderer.drawQuad(gl, left, top, innerLeft, rowTop, textureId, assets.barTopLeft, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, left, rowTop, innerLeft, rowBottom, textureId, assets.barLeft, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, left, rowBottom, innerLeft, bottom, textureId, assets.barBottomLeft, fillRed, fillGreen, fillBlue, color.alpha)
            } else {
                val topLeft = assets.barTopLeft
                val split = ((fillRight - left) * topLeft.width / diameter).toInt()
                GlRenderer.drawTiledQuad(gl, left, top, fillRight, rowTop, textureId, topLeft.x, topLeft.y, split, topLeft.height, fillRed, fillGreen, fillBlue, color.alpha)
                val middleLeft = assets.barLeft
                GlRenderer.drawTiledQuad(gl, left, rowTop, fillRight, rowBottom, textureId, middleLeft.x, middleLeft.y, split, middleLeft.height, fillRed, fillGreen, fillBlue, color.alpha)
                val bottomLeft = assets.barBottomLeft
                GlRenderer.drawTiledQuad(gl, left, rowBottom, fillRight, bottom, textureId, bottomLeft.x, bottomLeft.y, split, bottomLeft.height, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawTiledQuad(gl, fillRight, top, innerLeft, rowTop, textureId, topLeft.x + split, topLeft.y, topLeft.width - split, topLeft.height, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawTiledQuad(gl, fillRight, rowTop, innerLeft, rowBottom, textureId, middleLeft.x + split, middleLeft.y, middleLeft.width - split, middleLeft.height, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawTiledQuad(gl, fillRight, rowBottom, innerLeft, bottom, textureId, bottomLeft.x + split, bottomLeft.y, bottomLeft.width - split, bottomLeft.height, emptyRed, emptyGreen, emptyBlue, color.alpha)
            }

            // Middle
            if (fillRight < innerLeft) {
                // The unpressed bar repeats the pressed layout step for step with the plain
                // textures, so a change to the slice logic must be made in both branches.
                GlRenderer.drawQuad(gl, innerLeft, top, innerRight, rowTop, textureId, assets.barTop, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerLeft, rowTop, innerRight, rowBottom, textureId, assets.barCenter, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerLeft, rowBottom, innerRight, bottom, textureId, assets.barBottom, emptyRed, emptyGreen, emptyBlue, color.alpha)
            } else if (innerRight < fillRight) {
                GlRenderer.drawQuad(gl, innerLeft, top, innerRight, rowTop, textureId, assets.barTop, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerLeft, rowTop, innerRight, rowBottom, textureId, assets.barCenter, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerLeft, rowBottom, innerRight, bottom, textureId, assets.barBottom, fillRed, fillGreen, fillBlue, color.alpha)
            } else {
                GlRenderer.drawQuad(gl, innerLeft, top, fillRight, rowTop, textureId, assets.barTop, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerLeft, rowTop, fillRight, rowBottom, textureId, assets.barCenter, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerLeft, rowBottom, fillRight, bottom, textureId, assets.barBottom, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawQuad(gl, fillRight, top, innerRight, rowTop, textureId, assets.barTop, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawQuad(gl, fillRight, rowTop, innerRight, rowBottom, textureId, assets.barCenter, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawQuad(gl, fillRight, rowBottom, innerRight, bottom, textureId, assets.barBottom, emptyRed, emptyGreen, emptyBlue, color.alpha)
            }

            // Right cap, split at the fill edge when it ends inside
            if (fillRight < innerRight) {
                GlRenderer.drawQuad(gl, innerRight, top, right, rowTop, textureId, assets.barTopRight, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerRight, rowTop, right, rowBottom, textureId, assets.barRight, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawQuad(gl, innerRight, rowBottom, right, bottom, textureId, assets.barBottomRight, emptyRed, emptyGreen, emptyBlue, color.alpha)
            } else {
                val topRight = assets.barTopRight
                val split = ((fillRight - innerRight) * topRight.width / diameter).toInt()
                GlRenderer.drawTiledQuad(gl, innerRight, top, fillRight, rowTop, textureId, topRight.x, topRight.y, split, topRight.height, fillRed, fillGreen, fillBlue, color.alpha)
                val middleRight = assets.barRight
                GlRenderer.drawTiledQuad(gl, innerRight, rowTop, fillRight, rowBottom, textureId, middleRight.x, middleRight.y, split, middleRight.height, fillRed, fillGreen, fillBlue, color.alpha)
                val bottomRight = assets.barBottomRight
                GlRenderer.drawTiledQuad(gl, innerRight, rowBottom, fillRight, bottom, textureId, bottomRight.x, bottomRight.y, split, bottomRight.height, fillRed, fillGreen, fillBlue, color.alpha)
                GlRenderer.drawTiledQuad(gl, fillRight, top, right, rowTop, textureId, topRight.x + split, topRight.y, topRight.width - split, topRight.height, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawTiledQuad(gl, fillRight, rowTop, right, rowBottom, textureId, middleRight.x + split, middleRight.y, middleRight.width - split, middleRight.height, emptyRed, emptyGreen, emptyBlue, color.alpha)
                GlRenderer.drawTiledQuad(gl, fillRight, rowBottom, right, bottom, textureId, bottomRight.x + split, bottomRight.y, bottomRight.width - split, bottomRight.height, emptyRed, emptyGreen, emptyBlue, color.alpha)
            }

            // Gloss overlay
            GlRenderer.drawQuad(gl, left, top, innerLeft, rowTop, textureId, assets.glossTopLeft, 1f, 1f, 1f, color.alpha)
            // The unpressed gloss uses a white tint, so its texture colours are not scaled.
            GlRenderer.drawQuad(gl, innerLeft, top, innerRight, rowTop, textureId, assets.glossTop, 1f, 1f, 1f, color.alpha)
            GlRenderer.drawQuad(gl, innerRight, top, right, rowTop, textureId, assets.glossTopRight, 1f, 1f, 1f, color.alpha)
            GlRenderer.drawQuad(gl, left, rowTop, innerLeft, rowBottom, textureId, assets.glossLeft, 1f, 1f, 1f, color.alpha)
            GlRenderer.drawQuad(gl, innerLeft, rowTop, innerRight, rowBottom, textureId, assets.glossCenter, 1f, 1f, 1f, color.alpha)
            GlRenderer.drawQuad(gl, innerRight, rowTop, right, rowBottom, textureId, assets.glossRight, 1f, 1f, 1f, color.alpha)
            GlRenderer.drawQuad(gl, left, rowBottom, innerLeft, bottom, textureId, assets.glossBottomLeft, 1f, 1f, 1f, color.alpha)
            GlRenderer.drawQuad(gl, innerLeft, rowBottom, innerRight, bottom, textureId, assets.glossBottom, 1f, 1f, 1f, color.alpha)
            GlRenderer.drawQuad(gl, innerRight, rowBottom, right, bottom, textureId, assets.glossBottomRight, 1f, 1f, 1f, color.alpha)
        }

        // The text y sits above centerY by 15/64 of diameter normally and by 5/64 when pressed.
        // With diameter 45 that is about 10.5 and 3.5, so the text drops when the button is
        // pressed.
        val textOffset = diameter * (if (hitArea.pressed) 5f else 15f) / 64f
        val textY = centerY + textOffset
        // The text shade also follows hitArea.scale, matching the bar tints.
        val textShade = AppSettings.instance.textShade * hitArea.scale
        // The hooks run in order, title, subtitle, then side icon, with the same y, height, shade
        // and alpha; overrides only change what each one draws.
        drawTitle(gl, centerX, textY, height, textShade, color.alpha)
        drawSubTitle(gl, centerX, textY, height, textShade, color.alpha)
        drawSideIcon(gl, textY, left, right, height, textureId, textShade, color.alpha)

        gl.glDisable(GL10.GL_BLEND)
    }

    open fun drawSideIcon(
        gl: GL10,
        y: Float,
        left: Float,
        right: Float,
        buttonHeight: Float,
        textureId: Int,
        shade: Float,
        alpha: Float
    ) {
        // The icon is 0.28 of the button height: 70 at height 250.
        val iconSize = buttonHeight * 0.28f
        // In right-to-left layouts (BaseView.isRtl, imported as TextDirection) the mirrored icon
        // is used and placed at the left edge.
        val icon = if (TextDirection.isRtl) Assets.COMMON.sideIconMirrored else Assets.COMMON.sideIcon

        // The centre is 1.2 icon sizes in from the chosen edge, so 84 from it at height 250, and
        // vertically at y.
        val iconCenterX = if (TextDirection.isRtl) {
            left + iconSize * 1.2f
        } else {
            right - iconSize * 1.2f
        }

        val iconCenterY = y

        GlRenderer.drawIcon(gl, iconCenterX, iconCenterY, iconSize, iconSize, textureId, icon, shade, shade, shade, alpha)
    }

    open fun drawTitle(
        gl: GL10,
        centerX: Float,
        y: Float,
        buttonHeight: Float,
        shade: Float,
        alpha: Float
    ) {
        // The title centre is y plus 0.18 of buttonHeight (0.2 minus 0.02): y + 45 at height 250.
        title.draw(
            gl,
            centerX,
            y - 0.02f * buttonHeight + 0.2f * buttonHeight,
            1f,
            1f,
            0f,
            Anchor.CENTER,
            shade,
            shade,
            shade,
            alpha
        )
    }

    open fun drawSubTitle(
        gl: GL10,
        centerX: Float,
        y: Float,
        buttonHeight: Float,
        shade: Float,
        alpha: Float
    ) {
        // The subtitle centre is 0.2 of buttonHeight below y. Its tint keeps red at shade and
        // lowers green to 0.9 and blue to 0.8 of it.
        subTitle.draw(
            gl,
            centerX,
            y - 0.2f * buttonHeight,
            1f,
            1f,
            0f,
            Anchor.CENTER,
            shade * 1f,
            shade * 0.9f,
            shade * 0.8f,
            alpha
        )
    }


    /**
     * Only stores the value, which the next draw reads. setScale hands 0.2 to
     * BitmapButton.changeScale.
     */
    open fun setProgress(progress: Float) {
        this.progress = progress
        setScale(0.2f)
    }


    /**
     * Resets the button state first, then both labels through TextLabel.refresh.
     */
    override fun reset() {
        super.reset()
        title.reset()
        subTitle.reset()
    }
}

// The names the banner uses, on the classes that hold them in this version.
private val ProgressBanner.width get() = getWidth()
/**
 * Every size in the init blocks and draw is a fraction of this height.
 */
private val ProgressBanner.height get() = getHeight()
/** The centre on the screen (the content scrolled by the view area). */
private val ProgressBanner.centerX get() = getOffsetX()
/**
 * centerY is the reference for top, bottom and the text y.
 */
private val ProgressBanner.centerY get() = getOffsetY()
/**
 * Subtitles read the level's titleRes string resource.
 */
private val Level._subTitleStringResId get() = titleRes
/**
 * Returns its receiver, so AppSettings.instance in draw is AppSettings itself.
 */
private val AppSettings.instance get() = this
/**
 * A label reset runs TextLabel.refresh.
 */
private fun TextLabel.reset() = refresh()
/**
 * Internal rather than private, so HouseAdBanner's setProgress can call it as well.
 */
internal fun BitmapButton.setScale(scale: Float) = changeScale(scale)
