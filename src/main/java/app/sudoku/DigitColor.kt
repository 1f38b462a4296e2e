/*
 * Digit colour themes, each with fill and text RGB channels scaled to 0..1 and a light flag. The
 * companion loads the selected theme from Pref at class load time, and save keeps current and the
 * stored ordinal in step.
 */
package app.sudoku

import android.graphics.Color
import com.talderix.easysudokupro.core.Pref
import com.talderix.firebase.AppLogger

enum class DigitColor(isLight: Boolean, fillColor: Int, textColor: Int) {
    BLUE(
        false,
        Color.BLUE,
        0x74D8FF
    ),
    GREEN(
        false,
        0x1C9A67,
        0x75F096
    ),
    ORANGE(
        false,
        0xFF8600,
        0xF2AA52
    ),
    RED(
        false,
        Color.RED,
        0xFF6666
    ),
    BLACK(
        false,
        0x444444,
        0x999999
    ),
    YELLOW(
        true,
        0xFFFF00,
        0xDDDD44
    ),
    BROWN(
        false,
        0x8B4513,
        0xF28F49
    ),
    PINK(
        false,
        0xFF1493,
        0xEB88BD
    );

    val light = isLight

    /**
     * Only the RGB bits are read, so hex values without alpha still work; ORANGE 0xFF8600 gives
     * red 1.0, green 134/255 ≈ 0.525 and blue 0.0.
     */
    val fillRed = Color.red(fillColor).toFloat() / 255.0f
    val fillGreen = Color.green(fillColor).toFloat() / 255.0f
    val fillBlue = Color.blue(fillColor).toFloat() / 255.0f

    val textRed = Color.red(textColor).toFloat() / 255.0f
    val textGreen = Color.green(textColor).toFloat() / 255.0f
    val textBlue = Color.blue(textColor).toFloat() / 255.0f

    companion object {

        var current = BLUE
            private set

        init {
            try {
                // The stored value is an ordinal, so reordering entries changes saved choices; a
                // missing key gives 0 (BLUE), and an out-of-range index throws and falls to the
                // catch.
                val type = Pref.getInt("PrK1_D", 0)
                save(values()[type])
            } catch (e: Exception) {
                // Resetting also overwrites the bad stored ordinal before the error is reported.
                save(BLUE) // reset
                AppLogger.reportSolo(e)
            }

        }

        fun save(digitColor: DigitColor)
        {
            current = digitColor
            Pref.putInt("PrK1_D", digitColor.ordinal)
        }

    }
}
