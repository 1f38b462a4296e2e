/*
 * Builds and draws one level tile for a vertically stacked list of tutorial levels. The
 * constructor passes feature flags chosen from the level number up to BaseGameLevel, places the
 * tile by its level number, and builds two text labels once. Each draw call then reads the
 * inherited status and the hit-area scale to tint a nine-patch background, then draws the labels
 * and a row of star or status glyphs. Blending is turned on at the start of draw and off at the
 * end, so everything drawn in between is blended.
 */
package app.gamelevel

import android.content.Context
import android.graphics.Typeface
import app.graphics.GlRenderer
import app.level.Level
import app.sudoku.GameKind
import app.sudoku.MarkerMode
import app.sudoku.Pattern2
import app.sudoku.StarLevel
import app.text.Anchor
import app.text.TextLabel
import app.ui.BaseView
import com.talderix.easysudokupro.core.AppSettings
import gfx.Assets
import javax.microedition.khronos.opengles.GL10
import java.util.Locale

/**
 * Feature flags rise with level_number; for example, level 4 gets NUMLOCK, CRBE and the last flag,
 * plus MarkerMode.MARKER_LEVEL1, but not AUTO_PENCILMARK. The first two size arguments are
 * fractions of unit.
 */
class GridCell(
    context: Context,
    typeface: Typeface,
    level: Level,
    level_number: Int,
    level_id: Int,
    identifier: Int,
    unit: Float,
    offset: Float,
    seed: Long,
    pattern: Pattern2
) : BaseGameLevel(
    context,
    0.68f * unit,
    0.25f * unit,
    level,
    level_number,
    identifier,
    pattern,
    GameKind.TUTORIAL,
    seed,
    level_number >= 2,   // NUMLOCK
    level_number >= 5,   // AUTO_PENCILMARK
    level_number >= 1,   // CRBE
    if(level_number>=7)  MarkerMode.MARKER_LEVEL2
    else if(level_number >= 3) MarkerMode.MARKER_LEVEL1
    else MarkerMode.NO_MARKER, // no markers
    level_number >= 1
) {
    /**
     * Kept as given; nothing in this class reads it.
     */
    val levelId:Int = level_id
    /**
     * Shadows the constructor parameter so that init can call label(context) on it after
     * construction starts.
     */
    private val level = level
    /**
     * Alias for the inherited colour; its alpha is the only part used, and it is applied to every
     * quad, label and glyph.
     */
    private val palette get() = color

    val nameLabel: TextLabel
    val identifierLabel: TextLabel

    /**
     * Layout and labels are fixed here, so a later change to level number or height does not move
     * or rename the tile.
     */
    init {
        // With h = getHeight(), tile centre y = offset + 0.65h + 1.15h·(levelNumber − 1): level 1
        // sits at offset + 0.65h and level 3 at offset + 2.95h, leaving a 0.15h gap between tiles.
        // x is centred at unit / 2.
        setCenter(
            unit / 2.0f,
            getHeight() / 2.0f
            + ((0.15f * getHeight() + getHeight()) * (levelNumber - 1)
            + (offset + 0.15f * getHeight()))
        )

        // Gives, for example, "<label> 3"; the default locale decides how the digits are written.
        val name = String.format(
            Locale.getDefault(),
            "%s %d",
            this.level.label(context),
            levelNumber
        )

        // Text is sized to fit 0.3 of the tile height, and both labels use 80 % of that.
        val scale = GlRenderer.measure(typeface, 0.3f * getHeight())
        nameLabel = TextLabel(name, scale * 0.8f, typeface)
        identifierLabel = TextLabel(getIdentifier(), scale * 0.8f, typeface)
    }

    /**
     * Overridden to be always true, so the tile never reports itself inactive.
     */
    override var isActive = true

    override fun draw(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        // GL_ONE for the source factor expects premultiplied alpha in the sheet; every quad below
        // relies on it.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val tex_id = Assets.COMMON.textureId
        val sheet = Assets.COMMON

        // Corners of the tile: (x1, y1) is top-left and (x2, y2) bottom-right, because y1 adds
        // half the height.
        val x1 = getOffsetX() - getWidth() / 2.0f
        val y1 = getOffsetY() + getHeight() / 2.0f
        val x2 = getOffsetX() + getWidth() / 2.0f
        val y2 = getOffsetY() - getHeight() / 2.0f
        // Corner size of the nine-patch, 0.18h; the edges and centre stretch to fill what remains.
        val e = 0.18f * getHeight()
        // Brightness factor taken from the hit area's scale; it multiplies the tint, the alternate
        // frame and the text colour.
        val s = hitArea.scale * 1.0f

        val red: Float
        val green: Float
        val blue: Float

        // Status picks the fill tint from settings: not yet → no-status colour, one star →
        // running, two → finished, three → error. Each branch must assign all three values, so a
        // new status needs a branch here.
        when (status) {
            StarLevel.NOT_YET -> {
                red = AppSettings.instance.noStatusRed
                green = AppSettings.instance.noStatusGreen
                blue = AppSettings.instance.noStatusBlue
            }

            StarLevel.STAR_1 -> {
                red = AppSettings.instance.runningRed
                green = AppSettings.instance.runningGreen
                blue = AppSettings.instance.runningBlue
            }

            StarLevel.STAR_2 -> {
                red = AppSettings.instance.finishedRed
                green = AppSettings.instance.finishedGreen
                blue = AppSettings.instance.finishedBlue
            }

            StarLevel.STAR_3 -> {
                red = AppSettings.instance.errorRed
                green = AppSettings.instance.errorGreen
                blue = AppSettings.instance.errorBlue
            }
        }

        // Tint scaled by brightness, for example 0.8 red with s = 0.5 gives 0.4.
        val cr = red * s
        val cg = green * s
        val cb = blue * s

        // Nine-patch background: tinted fill first, then the frame on top
        if (BaseView.altIcons) {
            GlRenderer.drawQuad(
                gl,
                x1, y1, x1 + e, y1 - e,
                tex_id, sheet.altFillTopLeft, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1, y1 - e, x1 + e, y2 + e,
                tex_id, sheet.altFillLeft, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1, y2 + e, x1 + e, y2,
                tex_id, sheet.altFillBottomLeft, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1 + e, y1, x2 - e, y1 - e,
                tex_id, sheet.altFillTop, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1 + e, y1 - e, x2 - e, y2 + e,
                tex_id, sheet.altFillCenter, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1 + e, y2 + e, x2 - e, y2,
                tex_id, sheet.altFillBottom, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x2 - e, y1, x2, y1 - e,
                tex_id, sheet.altFillTopRight, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x2 - e, y1 - e, x2, y2 + e,
                tex_id, sheet.altFillRight, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x2 - e, y2 + e, x2, y2,
                tex_id, sheet.altFillBottomRight, cr, cg, cb, palette.alpha
            )

            // Alternate frame is tinted grey by s, so it dims together with the fill.
            GlRenderer.drawQuad(
                gl,
                x1, y1, x1 + e, y1 - e,
                tex_id, sheet.altFrameTopLeft, s, s, s, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1 + e, y1, x2 - e, y1 - e,
                tex_id, sheet.altFrameTop, s, s, s, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x2 - e, y1, x2, y1 - e,
                tex_id, sheet.altFrameTopRight, s, s, s, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1, y1 - e, x1 + e, y2 + e,
                tex_id, sheet.altFrameLeft, s, s, s, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1 + e, y1 - e, x2 - e, y2 + e,
                tex_id, sheet.altFrameCenter, s, s, s, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x2 - e, y1 - e, x2, y2 + e,
                tex_id, sheet.altFrameRight, s, s, s, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1, y2 + e, x1 + e, y2,
                tex_id, sheet.altFrameBottomLeft, s, s, s, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1 + e, y2 + e, x2 - e, y2,
                tex_id, sheet.altFrameBottom, s, s, s, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x2 - e, y2 + e, x2, y2,
                tex_id, sheet.altFrameBottomRight, s, s, s, palette.alpha
            )
        } else {
            GlRenderer.drawQuad(
                gl,
                x1, y1, x1 + e, y1 - e,
                tex_id, sheet.fillTopLeft, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1, y1 - e, x1 + e, y2 + e,
                tex_id, sheet.fillLeft, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1, y2 + e, x1 + e, y2,
                tex_id, sheet.fillBottomLeft, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1 + e, y1, x2 - e, y1 - e,
                tex_id, sheet.fillTop, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1 + e, y1 - e, x2 - e, y2 + e,
                tex_id, sheet.fillCenter, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1 + e, y2 + e, x2 - e, y2,
                tex_id, sheet.fillBottom, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x2 - e, y1, x2, y1 - e,
                tex_id, sheet.fillTopRight, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x2 - e, y1 - e, x2, y2 + e,
                tex_id, sheet.fillRight, cr, cg, cb, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x2 - e, y2 + e, x2, y2,
                tex_id, sheet.fillBottomRight, cr, cg, cb, palette.alpha
            )

            // Default frame is drawn in white, without the s factor, so it stays at full
            // brightness.
            GlRenderer.drawQuad(
                gl,
                x1, y1, x1 + e, y1 - e,
                tex_id, sheet.frameTopLeft, 1.0f, 1.0f, 1.0f, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1 + e, y1, x2 - e, y1 - e,
                tex_id, sheet.frameTop, 1.0f, 1.0f, 1.0f, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x2 - e, y1, x2, y1 - e,
                tex_id, sheet.frameTopRight, 1.0f, 1.0f, 1.0f, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1, y1 - e, x1 + e, y2 + e,
                tex_id, sheet.frameLeft, 1.0f, 1.0f, 1.0f, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1 + e, y1 - e, x2 - e, y2 + e,
                tex_id, sheet.frameCenter, 1.0f, 1.0f, 1.0f, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x2 - e, y1 - e, x2, y2 + e,
                tex_id, sheet.frameRight, 1.0f, 1.0f, 1.0f, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1, y2 + e, x1 + e, y2,
                tex_id, sheet.frameBottomLeft, 1.0f, 1.0f, 1.0f, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x1 + e, y2 + e, x2 - e, y2,
                tex_id, sheet.frameBottom, 1.0f, 1.0f, 1.0f, palette.alpha
            )
            GlRenderer.drawQuad(
                gl,
                x2 - e, y2 + e, x2, y2,
                tex_id, sheet.frameBottomRight, 1.0f, 1.0f, 1.0f, palette.alpha
            )


        }


        // Text baseline inset from the tile centre: with e = 18, the alternate icons give 18·5/64
        // ≈ 1.41 and the default 18·15/64 ≈ 4.22.
        val border = e * (if (BaseView.altIcons) 5.0f else 15.0f) / 64.0f

        // Despite its name this is a y coordinate, the identifier line; the name label is placed
        // 0.25h above it.
        val tx = getOffsetY() + border
        // The settings text scale is used as a grey level for the text colour, dimmed by s.
        val ty = s * AppSettings.instance.textScale3
        nameLabel.draw(
            gl,
            getOffsetX(), tx - getHeight() * 0.02f + getHeight() * 0.27f,
            1.0f, 1.0f, 0.0f,
            Anchor.CENTER,
            ty, ty, ty, palette.alpha
        )

        // Blue and green are lowered (1, 0.9, 0.8 of the grey), giving the identifier a warmer
        // colour than the name.
        identifierLabel.draw(
            gl,
            getOffsetX(), tx,
            1.0f, 1.0f, 0.0f,
            Anchor.CENTER,
            ty, 0.9f * ty, 0.8f * ty, palette.alpha
        )

        val tx2 = getOffsetX()
        // Glyph row sits 0.27h below the identifier line, and each glyph is 0.19h wide.
        val ty2 = tx - getHeight() * 0.27f
        val e_size = getHeight() * 0.19f
        when (status) {
            StarLevel.NOT_YET -> {
                // Not yet played: a single status icon, 1.35 times the star size, centred on the
                // tile.
                val glyph = if (BaseView.altIcons)
                    sheet.statusIconAlt
                else
                    sheet.statusIcon
                val glyph_scale = 1.35f * e_size

                GlRenderer.drawGlyph(
                    gl,
                    tx2, ty2,
                    glyph_scale, glyph_scale,
                    tex_id, glyph, ty, ty, ty, palette.alpha
                )
            }

            // Stars are spaced 0.2h apart: with h = 100 and centre x, one star sits at x−20, two
            // at x−20 and x, three at x−20, x and x+20.
            StarLevel.STAR_1 -> {
                GlRenderer.drawGlyph(
                    gl,
                    tx2 - getHeight() * 0.2f, ty2,
                    e_size, e_size,
                    tex_id, sheet.star, ty, ty, ty, palette.alpha
                )
            }

            StarLevel.STAR_2 -> {
                GlRenderer.drawGlyph(
                    gl,
                    tx2, ty2,
                    e_size, e_size,
                    tex_id, sheet.star, ty, ty, ty, palette.alpha
                )
                GlRenderer.drawGlyph(
                    gl,
                    tx2 - getHeight() * 0.2f, ty2,
                    e_size, e_size,
                    tex_id, sheet.star, ty, ty, ty, palette.alpha
                )
            }

            StarLevel.STAR_3 -> {
                GlRenderer.drawGlyph(
                    gl,
                    tx2 + getHeight() * 0.2f, ty2,
                    e_size, e_size,
                    tex_id, sheet.star, ty, ty, ty, palette.alpha
                )
                GlRenderer.drawGlyph(
                    gl,
                    tx2, ty2,
                    e_size, e_size,
                    tex_id, sheet.star, ty, ty, ty, palette.alpha
                )
                GlRenderer.drawGlyph(
                    gl,
                    tx2 - getHeight() * 0.2f, ty2,
                    e_size, e_size,
                    tex_id, sheet.star, ty, ty, ty, palette.alpha
                )
            }
        }

        // Must stay after the last glyph, so later drawing is not blended by this tile.
        gl.glDisable(GL10.GL_BLEND)
    }


}

/**
 * Makes AppSettings.instance resolve to the receiver itself, so the calls in draw read their
 * values from AppSettings directly.
 */
private val AppSettings.instance get() = this
/**
 * Returns whatever fitTextSize gives for the typeface and height; init uses it as the label scale.
 */
private fun GlRenderer.measure(typeface: Typeface, height: Float) = fitTextSize(typeface, height)
