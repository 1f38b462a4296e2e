/*
 * Names regions of the particle image, with x and y values up to 512. A row of 64px burst frames
 * and a row of 32px dot frames are grouped as nested classes, and spark, smoke, glow and burst2
 * are single regions. burst and dot each hold one instance of their class, built along with the
 * sheet.
 */
package gfx

import render.BitmapRes
import texture.Texture
import app.util.DateFormatter

class ParticleSheet(format: BitmapRes.Format, mode: BitmapRes.Mode, fileName: String) : BitmapRes(format, mode, fileName) {
    class Burst() {
        val first = Texture(0, 0, 64, 64, 512)
        val second = Texture(64, 0, 64, 64, 512)
        val third = Texture(128, 0, 64, 64, 512)
        val fourth = Texture(192, 0, 64, 64, 512)
        val fifth = Texture(256, 0, 64, 64, 512)
        val sixth = Texture(320, 0, 64, 64, 512)
        // picks only among the first five frames
        val random:Texture get(){
            val arr = arrayOf(first,second,third,fourth,fifth,sixth)
            return arr[DateFormatter.random.nextInt(5)]
        }
    }
    class Dot(){
        /**
         * 32px frames along y = 64, directly below the 64px burst row.
         */
        val first = Texture(0, 64, 32, 32, 512)
        val second = Texture(32, 64, 32, 32, 512)
        val third = Texture(64, 64, 32, 32, 512)
        val fourth = Texture(96, 64, 32, 32, 512)
        val fifth = Texture(128, 64, 32, 32, 512)
        val sixth = Texture(160, 64, 32, 32, 512)
    }
    val spark = Texture(0, 128, 64, 64, 512)
    /**
     * smoke and glow continue the burst row at x 384 and 448, so that row spans 0 to 512.
     */
    val smoke = Texture(384, 0, 64, 64, 512)
    val glow = Texture(448, 0, 64, 64, 512)

    // unused region of the sheet
    init {
        Texture(384, 384, 128, 128, 512)
    }

    val burst2 = Texture(0, 320, 192, 192, 512)

    // unused region of the sheet
    init {
        Texture(256, 384, 128, 128, 512)
    }

    val burst = Burst()
    val dot = Dot()
}
