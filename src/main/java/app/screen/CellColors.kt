/*
 * Holds two shared ten-entry color tables, indexed alike, for selected and highlighted cells; slot
 * 0 is fully transparent, so it draws nothing, and most other slots are half-transparent tints.
 */
package app.screen

import android.graphics.Color

class CellColors {
    companion object {
        /**
         * Slots 1 and 2 are opaque darker greens, unlike the half-transparent tints in the
         * matching highlight slots; slots 3 to 9 equal highlightColors exactly. For example,
         * Color.argb(128, 255, 197, 197) packs to 0x80FFC5C5.
         */
        val selectedColors = intArrayOf(

            Color.argb(0, 0, 0, 0),
            Color.argb(255, 28, 105, 28),
            Color.argb(255, 105, 105, 28),
            Color.argb(128, 255, 197, 255),
            Color.argb(128, 255, 197, 197),
            Color.argb(128, 178, 148, 139),
            Color.argb(128, 197, 255, 255),
            Color.argb(128, 197, 197, 255),
            Color.argb(128, 255, 255, 255),
            Color.argb(128, 197, 197, 197)
        )

        /**
         * Alpha 128 is about half opacity, so these blend with the cell beneath; the array is a
         * val, but its elements stay writable, so any write changes the colors for every reader.
         */
        val highlightColors = intArrayOf(
                Color.argb(0, 0, 0, 0),
                Color.argb(128, 148, 255, 148),
                Color.argb(128, 255, 255, 148),
                Color.argb(128, 255, 197, 255),
                Color.argb(128, 255, 197, 197),
                Color.argb(128, 178, 148, 139),
                Color.argb(128, 197, 255, 255),
                Color.argb(128, 197, 197, 255),
                Color.argb(128, 255, 255, 255),
                Color.argb(128, 197, 197, 197)
        )

        // palette values computed on load but not kept
        init {
            Color.rgb(255, 255, 255)
            Color.rgb(218, 255, 218)
            Color.rgb(255, 255, 218)
            Color.rgb(255, 218, 255)
            Color.rgb(218, 255, 255)
            Color.rgb(230, 208, 180)
            Color.rgb(218, 218, 255)
            Color.rgb(255, 218, 255)
            Color.rgb(255, 255, 218)
            Color.rgb(218, 255, 218)
            Color.rgb(255, 255, 255)
            Color.rgb(15, 76, 15)
            Color.rgb(76, 76, 15)
            Color.rgb(76, 15, 76)
            Color.rgb(15, 76, 76)
            Color.rgb(76, 49, 15)
            Color.rgb(15, 15, 76)
            Color.rgb(76, 15, 76)
            Color.rgb(76, 76, 15)
            Color.rgb(15, 76, 15)
        }
    }
}
