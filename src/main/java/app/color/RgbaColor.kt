package app.color

import android.graphics.Color

/**
 * Represents a color with red, green, blue, and alpha components.
 */
class RgbaColor(
    var red: Float = 1.0f,
    var green: Float = 1.0f,
    var blue: Float = 1.0f,
    var alpha: Float = 1.0f
) {

    /**
     * Sets the individual color components from colorInt
     */
    fun setFromColorInt(colorInt: Int) {
        // Each 0–255 channel is scaled to 0..1, so 128 gives about 0.502.
        red = Color.red(colorInt) / 255f
        green = Color.green(colorInt) / 255f
        blue = Color.blue(colorInt) / 255f
        // A zero top byte counts as opaque so that plain 0xRRGGBB values show. A fully transparent
        // color therefore becomes alpha 1.
        alpha = if((colorInt ushr 24) != 0) Color.alpha(colorInt) / 255f else 1f
    }

    /**
     * Sets the individual color components from colorInt
     */
    fun setFromArgb(colorInt: Int) {
        red = Color.red(colorInt) / 255f
        green = Color.green(colorInt) / 255f
        blue = Color.blue(colorInt) / 255f
        alpha = if((colorInt ushr 24) != 0) Color.alpha(colorInt) / 255f else 1f
    }
}
