/*
 * Cell marker modes, each with a numeric value and its ARGB colour split into 0..1 channels. next
 * cycles through the modes up to a limit.
 */
package app.sudoku

import com.talderix.MyFatalException
import com.talderix.firebase.AppLogger

enum class MarkerMode(val value: Int, markerColor: Int) {
    /**
     * -0x1 is 0xFFFFFFFF, so all four channels come out as 1.0.
     */
    NO_MARKER(0, -0x1),
    MARKER_LEVEL1(1, android.graphics.Color.argb(0x70, 0xFF, 0x00, 0x00)),
    MARKER_LEVEL2(2, android.graphics.Color.argb(0xFF, 0xB6, 0xE6, 0xFF));

    val alpha = android.graphics.Color.alpha(markerColor).toFloat() / 255.0f
    val red = android.graphics.Color.red(markerColor).toFloat() / 255.0f
    val green = android.graphics.Color.green(markerColor).toFloat() / 255.0f
    val blue = android.graphics.Color.blue(markerColor).toFloat() / 255.0f

    /**
     * Steps to value + 1 and wraps to MARKER_LEVEL1 past the limit, so the cycle never returns to
     * NO_MARKER; with limit MARKER_LEVEL2, NO_MARKER → LEVEL1 → LEVEL2 → LEVEL1, and with limit
     * NO_MARKER every call gives LEVEL1.
     */
    fun next(markerModeValidLimit: MarkerMode): MarkerMode {
        var next = value + 1
        if (next > markerModeValidLimit.value) {
            next = MARKER_LEVEL1.value
        }

        val result = findByValue(next) ?:
        run {
            AppLogger.reportSolo(MyFatalException("MarkerMode invalid getNext"))
            return@next MARKER_LEVEL1
        }

        return result
    }

    companion object {

        fun findByValue(value: Int): MarkerMode? {
            for (markerMode in values()) {
                if (markerMode.value == value) {
                    return markerMode
                }
            }
            return null
        }
    }
}
