/*
 * Renders one numbered level as a square tile in a four-column grid, coloured and decorated by its
 * star status. The constructor derives feature flags from levelIndex and the marker mode from the
 * Level and sizes the tile to 19% of gameWidth. The init block then places the tile from its list
 * position. draw combines the body, edge, number and star or marker icons under GL blending,
 * reading status and isActive on every call. isActive ties the tile to the app's play data.
 */
package app.gamelevel

import android.content.Context
import app.font.FontScript
import app.graphics.GlRenderer
import app.level.Level
import app.sudoku.GameKind
import app.sudoku.MarkerMode
import app.sudoku.Pattern2
import app.sudoku.StarLevel
import app.ui.BaseView
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.AppSettings
import gfx.Assets
import javax.microedition.khronos.opengles.GL10

/**
 * Feature flags switch on by levelIndex: markers and errors from 1, hints from 2 and the timer
 * from 5. So index 0 shows none of them, and index 3 shows all but the timer.
 */
class NumberGameLevel(
    context: Context,
    val numericType: FontScript,
    level: Level,
    levelIndex: Int,
    levelNumber: Int,
    gameWidth: Float,
    gameHeight: Float,
    position: Int,
    seed: Long,
    layoutType: Pattern2,
) : BaseGameLevel(
    context = context,
    levelInfo = level,
    levelIndex = levelIndex,
    levelNumber = levelNumber,
    layoutType = layoutType,
    displayMode = GameKind.GAME,
    seed = seed,
    showHints = (2 <= levelIndex ),
    showTimer = (5 <= levelIndex ),
    showMarkers = (1 <= levelIndex ),
    markerModeValid = if (Level.L04.levelNo <= level.levelNo) {
        /**
         * Levels whose levelNo is at least that of L04 get MARKER_LEVEL2, and earlier ones get
         * MARKER_LEVEL1.
         */
        MarkerMode.MARKER_LEVEL2
    } else {
        MarkerMode.MARKER_LEVEL1
    },
    showErrors = (1 <= levelIndex ),
    width = gameWidth * 0.19f,
    height = gameWidth * 0.19f,
) {
    // These private names read the base getters, and @JvmName gives them separate JVM getter names
    // so they do not clash with the inherited getWidth() and getHeight().
    @get:JvmName("widthValue") private val width get() = getWidth()
    @get:JvmName("heightValue") private val height get() = getHeight()
    @get:JvmName("offsetXValue") private val offsetX get() = getOffsetX()
    @get:JvmName("offsetYValue") private val offsetY get() = getOffsetY()

    init {
        val cols = 4
        val horizontalSpace: Float = width * 0.15f // button space horizontal
        val verticalSpace: Float = width * 0.5f // button space vertical
        // Centres the row: four tiles plus three horizontal gaps are subtracted from gameWidth,
        // and the rest is split equally on both sides. If width reports 190 (gameWidth 1000), the
        // gaps are 28.5 and startingX is (1000 - 85.5 - 760) / 2 = 77.25.
        val startingX: Float = (gameWidth - ((cols - 1) * horizontalSpace) - width * cols) / 2f
        val startingY: Float = gameHeight + verticalSpace
        // The column is position % 4 and the row is position / 4. With the numbers above, position
        // 5 sits in column 1 and row 1, giving x = 77.25 + 218.5 + 95 = 390.75 and y = gameHeight
        // + 95 + 285 + 95.
        setCenter(
            startingX + (width + horizontalSpace) * (position % cols) + width / 2f,
            startingY + (width + verticalSpace) * (position / cols) + width / 2f
        )
        scale = 0.7f
    }

    override fun draw(gl: GL10) {
        // The tile is drawn square, with height used for both sides.
        val widthBC: Float = height
        gl.glEnable(GL10.GL_BLEND)
        // A GL_ONE source factor expects premultiplied colour, which matches the r, g and b values
        // multiplied by alpha below.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val atlas = Assets.COMMON.atlasId
        val half = widthBC / 2f
        val left = offsetX - half
        val top = offsetY + half
        val right = offsetX + half
        val bottom = offsetY - half
        val active = isActive
        // inactive levels are drawn dimmed
        val brightness = if (active) 1.0f else 0.7f

        // Combines hitArea's scale and alpha with the dimming. For example, scale 1 and alpha 1 on
        // an inactive tile give 0.7.
        val alpha = hitArea.scale * hitArea.alpha * brightness
        // Starred tiles take a per-star colour whatever their activity, and unstarred tiles take
        // the active or inactive colour.
        val (r, g, b) = when (status) {
            StarLevel.STAR_1 -> Triple(
                AppSettings.colors.s1Red,
                AppSettings.colors.s1Green,
                AppSettings.colors.s1Blue,
            )

            StarLevel.STAR_2 -> Triple(
                AppSettings.colors.s2Red,
                AppSettings.colors.s2Green,
                AppSettings.colors.s2Blue,
            )

            StarLevel.STAR_3 -> Triple(
                AppSettings.colors.s3Red,
                AppSettings.colors.s3Green,
                AppSettings.colors.s3Blue,
            )

            else -> {
                if (active) {
                    Triple(
                        AppSettings.colors.activeRed,
                        AppSettings.colors.activeGreen,
                        AppSettings.colors.activeBlue,
                    )
                } else {
                    Triple(
                        AppSettings.colors.inactiveRed,
                        AppSettings.colors.inactiveGreen,
                        AppSettings.colors.inactiveBlue,
                    )
                }
            }
        }

        // Pressed and normal states swap both the body and edge textures. The edge passes
        // tint.alpha for all four channels, which is premultiplied white.
        if (hitArea.pressed) {
            // Draw the button body
            GlRenderer.drawQuad(
                gl, left, top, right, bottom, atlas, Assets.COMMON.pressedBody,
                r * alpha,  g * alpha,  b * alpha, tint.alpha
            )
            // Draw edge
            GlRenderer.drawQuad(
                gl, left, top, right, bottom, atlas, Assets.COMMON.pressedEdge,
                tint.alpha,  tint.alpha,  tint.alpha, tint.alpha
            )
        } else {
            // Draw the button body
            GlRenderer.drawQuad(
                gl, left, top, right, bottom, atlas, Assets.COMMON.normalBody,
                r * alpha,  g * alpha,  b * alpha, tint.alpha
            )
            // Draw edge
            GlRenderer.drawQuad(
                gl, left, top, right, bottom, atlas, Assets.COMMON.normalEdge,
                tint.alpha,  tint.alpha,  tint.alpha, tint.alpha
            )
        }

        // Draw text and marker
        val offset = (if (hitArea.pressed) 5f else 15f) * widthBC / 192f
        // Sizes scale with widthBC: at 192 the text is 57.6 high and the marker 30.72. The offset
        // of 5 or 15 units per 192 moves the content down by 10 units on press.
        val textHeight = widthBC * 0.30f
        val markerHeight = widthBC * 0.16f
        // One grey level is used for all three channels, premultiplied by the same alpha as the
        // body.
        val sh = AppSettings.colors.numberTint * alpha
        // The number sits markerHeight above the offset line, and the icons below sit markerHeight
        // under it. Spacing changes between 999 (-0.38) and 1000 (-0.45).
        GlRenderer.drawText(
            gl, offsetX, offsetY + offset + markerHeight, textHeight, textHeight,
            numericType.regularFont, levelNumber,
            if (1000 > levelNumber) -0.38f else -0.45f, // spacing depends on digit count
            false, app.text.Anchor.CENTER, false,
            sh,  sh,  sh, tint.alpha * brightness
        )

        // Draw stars or marker
        when (status) {
            // Stars are spaced 0.23 × widthBC apart. STAR_3 fills left, centre and right, STAR_2
            // fills centre and left, and STAR_1 fills only the left, so earned stars build up from
            // the left.
            StarLevel.STAR_3 -> {
                GlRenderer.drawIcon(
                    gl, offsetX + widthBC * 0.23f, offsetY + offset - markerHeight, textHeight * 0.74f, textHeight * 0.74f, atlas,
                    Assets.COMMON.starTex, sh,  sh,  sh, tint.alpha
                )
                GlRenderer.drawIcon(
                    gl, offsetX, offsetY + offset - markerHeight, textHeight * 0.74f, textHeight * 0.74f, atlas,
                    Assets.COMMON.starTex, sh,  sh,  sh, tint.alpha
                )
                GlRenderer.drawIcon(
                    gl, offsetX - widthBC * 0.23f, offsetY + offset - markerHeight, textHeight * 0.74f, textHeight * 0.74f, atlas,
                    Assets.COMMON.starTex, sh,  sh,  sh, tint.alpha
                )
            }

            StarLevel.STAR_2 -> {
                GlRenderer.drawIcon(
                    gl, offsetX, offsetY + offset - markerHeight, textHeight * 0.74f, textHeight * 0.74f, atlas,
                    Assets.COMMON.starTex, sh,  sh,  sh, tint.alpha
                )
                GlRenderer.drawIcon(
                    gl, offsetX - widthBC * 0.23f, offsetY + offset - markerHeight, textHeight * 0.74f, textHeight * 0.74f, atlas,
                    Assets.COMMON.starTex, sh,  sh,  sh, tint.alpha
                )
            }

            StarLevel.STAR_1 -> {
                GlRenderer.drawIcon(
                    gl, offsetX - widthBC * 0.23f, offsetY + offset - markerHeight, textHeight * 0.74f, textHeight * 0.74f, atlas,
                    Assets.COMMON.starTex, sh,   sh,   sh, tint.alpha
                )
            }

            // Draw circle (current)
            StarLevel.NOT_YET -> {
                // The current unstarred level gets a 1.1 × textHeight marker, with a different
                // texture on tablets. Other unstarred levels get a smaller 0.82 × icon that is
                // dimmed by brightness.
                if (active) {
                    val tex = if (BaseView.isTablet) Assets.COMMON.markerTexOn else Assets.COMMON.markerTex
                    GlRenderer.drawIcon(
                        gl, offsetX, offsetY + offset - markerHeight, textHeight * 1.1f, textHeight * 1.1f, atlas, tex,
                        sh,  sh,  sh, tint.alpha
                    )
                } else {
                    GlRenderer.drawIcon(
                        gl, offsetX, offsetY + offset - markerHeight, textHeight * 0.82f, textHeight * 0.82f, atlas,
                        Assets.COMMON.inactiveTex, sh,  sh,  sh, tint.alpha * brightness
                    )
                }
            }

            else -> Unit
        }
        // Leaves GL blending off after each tile is drawn.
        gl.glDisable(GL10.GL_BLEND)
    }

    // A level is active once it has any star, or when its number equals the play data's
    // lastOrdinal.
    override var isActive: Boolean
        set(_) {}
        get() = status != StarLevel.NOT_YET || levelNumber == App.instance.playData.lastOrdinal
}

/**
 * Returns the receiver itself, so AppSettings.colors.x reads the same as AppSettings.x.
 */
private val AppSettings.colors get() = this
/**
 * Short name for the sheet's textureId, passed as the atlas argument in draw.
 */
private val gfx.CommonSheet.atlasId get() = textureId
