/*
 * Builds the application's fixed set of font styles once, when the object is first used. Each
 * bitmap atlas path is wrapped in a ButtonStyle with the shared filter and wrap settings, and each
 * ButtonStyle in a GlRenderer.FontStyle. FontScript picks from the six public styles. Every value
 * reads only values declared above it, so the declaration order must be kept.
 */
package app.font

import app.graphics.GlRenderer
import gfx.Assets
import render.BitmapRes
import texture.ButtonStyle

/**
 * Central font definitions for the entire application.
 * All [GlRenderer.FontStyle] instances are constructed once.
 */
object Fonts {

    // Common atlas settings
    private val filter = BitmapRes.Filter.DEFAULT
    /**
     * Shared by all six atlases, so changing them changes every font.
     */
    private val wrap = BitmapRes.Wrap.NORMAL

    // Default bitmap paths (Latin / standard)
    private val ENGLISH_REGULAR = Assets.IMAGE_DIR + "noto_sans.png"
    private val ENGLISH_BOLD = Assets.IMAGE_DIR + "noto_sans_bold.png"
    private val ENGLISH_SMALL = Assets.IMAGE_DIR + "noto_sans_s.png"

    // Arabic bitmap paths
    private val ARABIC_REGULAR = Assets.IMAGE_DIR + "num_amiri.png"
    private val ARABIC_BOLD = Assets.IMAGE_DIR + "num_amiri_bold.png"
    private val ARABIC_SMALL = Assets.IMAGE_DIR + "num_amiri_s.png"

    /**
     * The regular and bold atlases pass 512 and the small ones 256.
     */
    private val standardLarge = ButtonStyle(filter, wrap, ENGLISH_REGULAR, 512)
    private val standardLargeBold = ButtonStyle(filter, wrap, ENGLISH_BOLD, 512)
    private val standardSmallAtlas = ButtonStyle(filter, wrap, ENGLISH_SMALL, 256)

    private val arabicLarge = ButtonStyle(filter, wrap, ARABIC_REGULAR, 512)
    private val arabicLargeBold = ButtonStyle(filter, wrap, ARABIC_BOLD, 512)
    private val arabicSmallAtlas = ButtonStyle(filter, wrap, ARABIC_SMALL, 256)

    // Public font styles – built once
    val standardRegular = GlRenderer.FontStyle(standardLarge, 1.35f, 0f, null, "NotoSans-Regular.ttf")
    val standardBold = GlRenderer.FontStyle(standardLargeBold, 1.35f, 0f, null, "NotoSans-Regular.ttf")
    val standardSmall = GlRenderer.FontStyle(standardSmallAtlas, 1.35f, 0f, null, "NotoSans-Regular.ttf")

    /**
     * The Arabic styles differ from the standard ones only in their atlas; they still name
     * NotoSans-Regular.ttf.
     */
    val arabicRegular = GlRenderer.FontStyle(arabicLarge, 1.35f, 0f, null, "NotoSans-Regular.ttf")
    val arabicBold = GlRenderer.FontStyle(arabicLargeBold, 1.35f, 0f, null, "NotoSans-Regular.ttf")
    val arabicSmall = GlRenderer.FontStyle(arabicSmallAtlas, 1.35f, 0f, null, "NotoSans-Regular.ttf")
}
