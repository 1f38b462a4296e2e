/*
 * Draws a panel that slides between two rectangles and shows up to two bulleted, wrapping text
 * messages over a theme-tinted box with a white border, with an info icon on its top-right corner
 * and an indicator sprite at its trailing bottom corner. The box's current edges are held in left,
 * top, right and bottom. updateTargetRect fills targetRect from the board's bounds and the
 * selected position, and each animate call eases those four edges from startRect toward
 * targetRect, after which draw paints the box at them. While the slide runs, text, scrollbar and
 * touch handling are skipped. A separate flash state advances once per draw, dims the whole panel,
 * and can be cut short by a tap.
 */
package app.game

import android.content.Context
import android.graphics.Typeface
import app.locale.Language
import app.sprite.SizedSprite as CandidateCell
import app.sprite.SizedSprite as BoardCell
import app.ui.BaseScreen as BaseLayout
import layout.Layout as StackLayout
import app.ui.BaseView as UiConfig
import app.graphics.Rect2
import app.graphics.GlRenderer
import app.animation.Easing
import app.text.Anchor as HorizontalAlign
import app.text.WrappedText as MessageDisplay
import app.text.Anchor as TextAlign
import app.text.Anchor as VerticalAlign
import app.sprite.Dimension as FitMode
import com.talderix.easysudokupro.core.AppSettings
import gfx.Assets
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import app.color.RgbaColor
import app.game.BoardView as GameBoard
import app.game.TutorialScreen as GameView
import app.sprite.BaseSprite
import app.text.Anchor
import app.text.TextLabel
import texture.Texture

/**
 * input is the view width, and config is the board whose top, bottom and size place the panel.
 * Coordinates grow upward, so top is greater than bottom throughout.
 */
class InfoPanel(context: Context, typeface: Typeface, languagePack: Language, input: Int, viewHeight: Int, config: GameBoard) : BaseLayout(context, input, viewHeight, StackLayout.Orientation.VERTICAL, *arrayOf(Assets.COMMON)) {
    val width = input
    val config = config
    /**
     * Chooses between the two layouts in updateTargetRect; a square view counts as landscape.
     */
    val portrait = width < viewHeight
    /**
     * Where the slide ends; updateTargetRect fills it and animate reads it on every step.
     */
    val targetRect = Rect2()
    /**
     * Where the slide begins; this class only reads it, so it has to hold the starting edges
     * before animating is set to true.
     */
    val startRect = Rect2()
    val topLabel: MessageDisplay
    val bottomLabel: MessageDisplay
    val title: CandidateCell
    val indicator: BoardCell
    /**
     * Selected cell index; only its row, position / gridSize, is used, to pick the half of the
     * board in landscape.
     */
    var position = 0
    /**
     * Current edges of the box; animate writes them and draw paints them.
     */
    var left = 0f
    var top = 0f
    var right = 0f
    var bottom = 0f
    /**
     * Slide progress is frame / frameCount, and frame keeps counting until it passes frameCount.
     */
    var frame = 0
    var frameCount = 0
    var animating = false
    /**
     * Whether each label is drawn; when both are, the bottom one is pushed down by 1.6 indicator
     * heights.
     */
    var hasTopLabel = false
    var hasBottomLabel = false
    /**
     * flashTicks counts draw calls since the flash started, and draw clears flashing at tick 300.
     */
    var flashing = false
    var flashTicks = 0

    init {
        // This cell size sets the font (70% of it), the info icon's height (shown at 0.6 scale)
        // and the indicator's height (120% of it).
        val boardSize = GameView.cellSize(input, viewHeight, config.top - config.bottom)
        val fontSize = GlRenderer.fontSize(typeface, 0.7f * boardSize)
        val anchor = if (UiConfig.isRightToLeft) TextAlign.RIGHT else TextAlign.LEFT

        topLabel = MessageDisplay("", fontSize, typeface, languagePack.info, anchor, 0f, 1f)
        bottomLabel = MessageDisplay("", fontSize, typeface, languagePack.info, anchor, 0f, 1f)

        title = CandidateCell(0f, 0f, FitMode.HEIGHT, boardSize, Assets.COMMON.infoIcon)
        title.displayScale = 0.6f
        indicator = BoardCell(0f, 0f, FitMode.HEIGHT, boardSize * 1.2f, Assets.COMMON.indicatorIcon)

        addChild(title)
        addChild(indicator)
        // Starts hidden; the x and y of title and indicator are assigned during draw.
        visible = false
    }

    /**
     * Calls refresh on both labels through resetAnimation.
     */
    override fun invalidateTextures() {
        topLabel.resetAnimation()
        bottomLabel.resetAnimation()
    }

    override fun animate() {
        // The edge updates and the frame step run under the panel's lock, so other code that locks
        // the panel sees them change together.
        synchronized(this) {
            super.animate()
            if (animating) {
                // Progress is computed before the end check, so the step with frame == frameCount
                // uses the easing of 1, and the next step, with frame past frameCount, pins
                // progress to 1 and ends the slide. Example: frameCount 10 gives 12 steps, frames
                // 0 to 11.
                var progress = Easing.IN_QUAD.interpolate(frame.toFloat() / frameCount)
                val current = frame
                if (current > frameCount) {
                    animating = false
                    progress = 1f
                }
                // Each edge is start + (target - start) * progress: a start top of 100, a target
                // top of 500 and progress 0.25 put the top at 200.
                left = (targetRect.left - startRect.left) * progress + startRect.left
                top = (targetRect.top - startRect.top) * progress + startRect.top
                right = (targetRect.right - startRect.right) * progress + startRect.right
                bottom = (targetRect.bottom - startRect.bottom) * progress + startRect.bottom
                frame = current + 1
            }
        }
    }

    /**
     * Only targetRect changes here; the visible edges move only when animate runs.
     */
    fun updateTargetRect() {
        val boardTop = config.top
        val boardBottom = config.bottom
        val gridSize = config.gridSize
        // Height of one row: top 900, bottom 0 and gridSize 9 give 100.
        val blockHeight = (boardTop - boardBottom) / gridSize
        val blockY = position / gridSize
        if (portrait) {
            targetRect.left = 0f
            targetRect.right = width.toFloat()
            // The portrait panel spans the full width below the board, inset at both ends by 3% of
            // the board's bottom edge: boardBottom 500 gives margin 15, top 485 and bottom 15.
            val margin = 0.03f * boardBottom
            targetRect.top = boardBottom - margin
            targetRect.bottom = margin
        } else {
            // place the panel on the half of the board away from the selected row
            if (blockY <= gridSize / 2) {
                // With the numbers above, rows 0 to 4 (gridSize / 2 is 4 in integer division) give
                // a box from 0 up to 400, four rows above the board's bottom; rows 5 to 8 give 500
                // to 900, four rows down from its top.
                targetRect.top = blockHeight * 4 + boardBottom
                targetRect.bottom = boardBottom
            } else {
                targetRect.top = boardTop
                targetRect.bottom = boardTop - blockHeight * 4
            }
            targetRect.left = 0f
            targetRect.right = width.toFloat()
        }
    }

    override fun draw(gl: GL10) {
        // The state enabled here is turned off with the same constant as the last step of draw,
        // and glBlendFunc picks the factors used while it is on.
        gl.glEnable(3042)
        gl.glBlendFunc(1, 771)

        val sheet = Assets.COMMON
        val textureId = sheet.textureId
        // Base opacity comes from the layout's fadeAlpha(), because style is the layout itself;
        // every quad, bullet, label and sprite below uses the resulting alpha.
        var alpha = style.alpha
        var labelOffset = 0f
        if (flashing) {
            // fade in, hold, then fade out over 300 ticks
            var fade = 1f
            val ticks = flashTicks
            if (ticks <= 15) {
                fade = ticks / 15f
            } else if (ticks >= 300) {
                flashing = false
                fade = 0f
            } else if (ticks >= 285) {
                fade = 1 - (ticks - 285) / 15f
            }
            // The flash dims the panel: alpha becomes alpha * (1 - 0.95 * fade), so at full fade
            // the panel is at 5%. Example: alpha 1 at tick 8 gives fade 0.533 and alpha 0.493; at
            // tick 290 it gives fade 0.667 and alpha 0.367.
            alpha -= fade * 0.95f * alpha
            // Advances once per draw call, so the length of the flash follows the frame rate.
            flashTicks = ticks + 1
        }

        val halfIndicator = indicator.width * 0.5f
        val red = AppSettings.themeColor.red
        val green = AppSettings.themeColor.green
        val blue = AppSettings.themeColor.blue
        // Corner tiles are squares 0.75 indicator widths on a side, and the edge tiles stretch
        // between them, so the box has to be at least two corners wide and tall for the tiles not
        // to overlap.
        val cornerSize = halfIndicator * 1.5f

        // tinted background
        GlRenderer.drawQuad(gl, left, top, left + cornerSize, top - cornerSize, textureId, sheet.fillTopLeft, red, green, blue, alpha)
        GlRenderer.drawQuad(gl, left + cornerSize, top, right - cornerSize, top - cornerSize, textureId, sheet.fillTop, red, green, blue, alpha)
        GlRenderer.drawQuad(gl, right - cornerSize, top, right, top - cornerSize, textureId, sheet.fillTopRight, red, green, blue, alpha)
        GlRenderer.drawQuad(gl, left, top - cornerSize, left + cornerSize, bottom + cornerSize, textureId, sheet.fillLeft, red, green, blue, alpha)
        GlRenderer.drawQuad(gl, left + cornerSize, top - cornerSize, right - cornerSize, bottom + cornerSize, textureId, sheet.fillCenter, red, green, blue, alpha)
        GlRenderer.drawQuad(gl, right - cornerSize, top - cornerSize, right, bottom + cornerSize, textureId, sheet.fillRight, red, green, blue, alpha)
        GlRenderer.drawQuad(gl, left, bottom + cornerSize, left + cornerSize, bottom, textureId, sheet.fillBottomLeft, red, green, blue, alpha)
        GlRenderer.drawQuad(gl, left + cornerSize, bottom + cornerSize, right - cornerSize, bottom, textureId, sheet.fillBottom, red, green, blue, alpha)
        GlRenderer.drawQuad(gl, right - cornerSize, bottom + cornerSize, right, bottom, textureId, sheet.fillBottomRight, red, green, blue, alpha)

        // white border
        GlRenderer.drawQuad(gl, left, top, left + cornerSize, top - cornerSize, textureId, sheet.borderTopLeft, 1f, 1f, 1f, alpha)
        GlRenderer.drawQuad(gl, left + cornerSize, top, right - cornerSize, top - cornerSize, textureId, sheet.borderTop, 1f, 1f, 1f, alpha)
        GlRenderer.drawQuad(gl, right - cornerSize, top, right, top - cornerSize, textureId, sheet.borderTopRight, 1f, 1f, 1f, alpha)
        GlRenderer.drawQuad(gl, left, top - cornerSize, left + cornerSize, bottom + cornerSize, textureId, sheet.borderLeft, 1f, 1f, 1f, alpha)
        GlRenderer.drawQuad(gl, right - cornerSize, top - cornerSize, right, bottom + cornerSize, textureId, sheet.borderRight, 1f, 1f, 1f, alpha)
        GlRenderer.drawQuad(gl, left, bottom + cornerSize, left + cornerSize, bottom, textureId, sheet.borderBottomLeft, 1f, 1f, 1f, alpha)
        GlRenderer.drawQuad(gl, left + cornerSize, bottom + cornerSize, right - cornerSize, bottom, textureId, sheet.borderBottom, 1f, 1f, 1f, alpha)
        GlRenderer.drawQuad(gl, right - cornerSize, bottom + cornerSize, right, bottom, textureId, sheet.borderBottomRight, 1f, 1f, 1f, alpha)

        // Bullets, text and scrollbar are laid out only once the slide has ended; during the slide
        // only the box and the two sprites are drawn.
        if (!animating) {
            val bulletSize = indicator.height * 0.4f
            val rtl = UiConfig.isRightToLeft
            // The bullet sits 1.25 half-indicator widths plus one bullet size in from the leading
            // edge, and the text starts one bullet size past it in the reading direction. Example:
            // left 0 and an indicator 80 wide and 80 high give halfIndicator 40, bulletSize 32,
            // bulletX 82 and textX 114.
            val bulletX = if (rtl) {
                right - halfIndicator * 1.25f - bulletSize
            } else {
                halfIndicator * 1.25f + left + bulletSize
            }
            val textX = if (rtl) bulletX - bulletSize else bulletX + bulletSize
            val textAnchor = if (rtl) HorizontalAlign.END else HorizontalAlign.START
            val inset = halfIndicator * 1.25f
            val textTop = top - inset
            // Wrap width runs from the bullet to the indicator's x, less two bullet sizes.
            // indicator.x is assigned near the end of draw, so this reads the value from the
            // previous draw, which is 0 before the first.
            val maxWidth = abs(bulletX - indicator.x) - bulletSize * 2f
            var overflow: Boolean
            var scrollHeight: Float
            if (hasTopLabel) {
                drawIcon(gl, bulletX, textTop - bulletSize * 0.7f, bulletSize, bulletSize, textureId, sheet.bullet, 1f, 0.34117648f, 0.34117648f, alpha)
                topLabel.maxWidth = maxWidth
                overflow = drawLabel(gl, topLabel, textX, textTop, textAnchor, VerticalAlign.TOP, 0f, 1f, 1f, 1f, alpha)
                // A lone top label that overflows scrolls by its own height; if a bottom label
                // follows, its branch sets the height.
                scrollHeight = if (overflow && !hasBottomLabel) labelHeight(topLabel) else 0f
            } else {
                overflow = false
                scrollHeight = 0f
            }
            if (hasBottomLabel) {
                if (hasTopLabel) {
                    // With both labels, the second starts 1.6 indicator heights lower, and that
                    // offset is added to its height when it sets the scroll height.
                    labelOffset = indicator.height * 1.6f
                }
                val bottomTextTop = textTop - labelOffset
                val bulletY = bottomTextTop - 0.7f * bulletSize
                drawIcon(gl, bulletX, bulletY, bulletSize, bulletSize, textureId, sheet.bullet, 1f, 0.34117648f, 0.34117648f, alpha)
                bottomLabel.maxWidth = maxWidth
                // overflow is or-ed so that either label overflowing enables scrolling;
                // scrollHeight then comes from the bottom label even when only the top one
                // overflowed.
                overflow = drawLabel(gl, bottomLabel, textX, bottomTextTop, textAnchor, VerticalAlign.TOP, 0f, 1f, 1f, 1f, alpha) or overflow
                if (overflow) {
                    scrollHeight = labelHeight(bottomLabel) + labelOffset
                }
            }
            if (overflow) {
                // Scrolling covers the text area from textTop down to one inset above the box's
                // bottom.
                setScrollRange(textTop, bottom + inset, scrollHeight)
            }
            // The scrollbar is drawn 5 units wide on the trailing side whether or not anything
            // overflowed.
            drawScrollbar(gl, if (UiConfig.isRightToLeft) 1.05f * halfIndicator + left else right - halfIndicator, 5f, 1f, 1f, 1f, alpha)
        }

        val titleWidth = title.width
        // The info icon is centered on the right edge in both reading directions, a quarter of its
        // width below the top.
        title.x = right - titleWidth / 2f
        title.y = top - titleWidth * 0.25f
        title.draw(gl, textureId, alpha)

        // The indicator's center is half its width plus halfIndicator in from the trailing side,
        // and half its height plus halfIndicator above the bottom; state 1 is passed to its icon
        // draw.
        if (UiConfig.isRightToLeft) {
            indicator.x = indicator.width / 2f + left + halfIndicator
        } else {
            indicator.x = right - indicator.width / 2f - halfIndicator
        }
        indicator.y = indicator.height / 2f + bottom + halfIndicator
        indicator.drawInState(gl, textureId, 1, alpha)

        gl.glDisable(3042)
    }

    /**
     * All four touch handlers return true, so the panel consumes every touch it receives; while
     * the slide runs, the base handlers are skipped.
     */
    override fun onTouchDown(x: Float, y: Float): Boolean {
        if (!animating) {
            super.onTouchDown(x, y)
        }
        return true
    }

    override fun onTouchMove(x: Float, y: Float): Boolean {
        if (!animating) {
            super.onTouchMove(x, y)
        }
        return true
    }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        if (!animating)
            super.onTouchUp(x, y)
        return true
    }

    override fun onTap(x: Float, y: Float): Boolean {
        if (!animating) {

            // A tap during a flash jumps to the fade-out instead of reaching the base handler.
            // A flash already past tick 285 is left as is.
            if (flashing) {
                if (flashTicks < 285)
                    flashTicks = 285
            } else {
                super.onTap(x, y)
            }

        }
        return true
    }
}

// The names this panel calls, on the parts that have them in this version.
private val UiConfig.Companion.isRightToLeft get() = isRtl
/**
 * Each member below forwards its arguments unchanged, except style and themeColor.
 */
private fun Easing.interpolate(t: Float) = ease(t)
private fun GlRenderer.fontSize(typeface: android.graphics.Typeface, height: Float) = fitTextSize(typeface, height)
private val GameBoard.gridSize get() = size
/**
 * Returns the layout itself, so style.alpha in draw is the layout's fadeAlpha().
 */
private val BaseLayout.style get() = this
private val BaseLayout.alpha get() = fadeAlpha()
/**
 * Builds a new RgbaColor from the three theme components on each read, and draw reads it three
 * times per call.
 */
private val AppSettings.themeColor get() = RgbaColor(themeRed, themeGreen, themeBlue)
private fun BaseLayout.addChild(part: BaseSprite) = addPart(part)
private fun MessageDisplay.resetAnimation() = refresh()
private fun BaseLayout.drawIcon(gl: GL10, x: Float, y: Float, w: Float, h: Float, texId: Int, tex: Texture, r: Float, g: Float, b: Float, a: Float) =
    GlRenderer.drawIcon(gl, x, y, w, h, texId, tex, r, g, b, a)
private fun BaseLayout.drawLabel(gl: GL10, label: TextLabel, x: Float, y: Float, anchor: Anchor, vertical: Anchor, z: Float, r: Float, g: Float, b: Float, a: Float) =
    drawText(gl, label, x, y, anchor, vertical, z, r, g, b, a)
private fun BaseLayout.labelHeight(label: TextLabel) = textHeight(label)
private fun BaseLayout.setScrollRange(top: Float, bottom: Float, height: Float) = setTextArea(top, bottom, height)
private fun BaseLayout.drawScrollbar(gl: GL10, x: Float, w: Float, r: Float, g: Float, b: Float, a: Float) = drawScrollBar(gl, x, w, r, g, b, a)
private fun BaseSprite.drawInState(gl: GL10, texId: Int, state: Int, alpha: Float) = drawIcon(gl, texId, state, alpha)
