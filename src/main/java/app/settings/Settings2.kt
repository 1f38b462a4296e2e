/*
 * Defines the tunable timing, animation, scale and spacing values, read through SettingsHolder. A
 * profile is identified by its name.
 */
package app.settings

import app.animation.Easing

interface Settings2 {
    val profileName: String

    val frameDuration:Long

    val entryAnimation:Easing
    val inAnimation:Easing
    val outAnimation:Easing
    val exitAnimation:Easing
    val buttonAnimation:Easing

    val jitterAmount:Float

    val scaleSmall:Float
    val scaleMedium:Float
    val scaleLarge:Float
    val offsetX:Int
    val pivotRatio:Float
    val maxZoom: Float

    /**
     * BoardSizes scales these three values and raises any result below 5 to 5.
     */
    val rowGap:Int
    val columnGap:Int
    val panelWidth:Int

}
