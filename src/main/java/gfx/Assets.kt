/*
 * Holds the game's bitmap resources in one Kotlin object, which is built the first time it is
 * accessed. All of them share one mode, and all but LOGO load from the img directory, whose path
 * ends in the platform separator. The sheet subclasses add named regions over their images, while
 * LOGO, LOADING_WHEEL and EFFECT are plain BitmapRes.
 */
package gfx

import java.io.File
import render.BitmapRes

object Assets {

    val IMAGE_DIR = "img" + File.separator
    private val mode = BitmapRes.Mode.NORMAL
    val LOGO = BitmapRes(BitmapRes.Format.Presets.LOGO, mode, "cilogo.png")
    val LOADING_WHEEL = BitmapRes(BitmapRes.Format.Presets.IMAGE, mode, IMAGE_DIR + "loading_wheel.png")
    val COMMON = CommonSheet(BitmapRes.Format.Presets.IMAGE, mode, IMAGE_DIR + "common.png")
    val PARTICLES = ParticleSheet(BitmapRes.Format.Presets.IMAGE, mode, IMAGE_DIR + "particles.png")
    val TITLE = TitleSheet(BitmapRes.Format.Presets.IMAGE, mode, IMAGE_DIR + "title.png")
    val EFFECT = BitmapRes(BitmapRes.Format.Presets.IMAGE, mode, IMAGE_DIR + "effect.png")
    val BOARD_BASE = BoardSheet(BitmapRes.Format.Presets.IMAGE, mode, IMAGE_DIR + "board_base.png")
}
