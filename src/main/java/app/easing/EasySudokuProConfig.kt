/*
 * Supplies a settings profile by overriding DefaultSettings values: Easing curves for the in, out,
 * exit, button and entry animations, a profile name, and fixed numbers for column gap, large
 * scale, pivot ratio and maximum zoom.
 */
package app.easing

import app.settings.DefaultSettings
import app.animation.Easing

/**
 * The EasySudokuPro configuration.
 */
class EasySudokuProConfig : DefaultSettings() {
    override val inAnimation = Easing.IN_QUAD
    override val outAnimation = Easing.OUT_QUAD
    override val exitAnimation: Easing = Easing.OUT_QUAD
    override val buttonAnimation = Easing.FULL
    override val entryAnimation = Easing.IN_QUAD
    override val columnGap = 12
    override val profileName = "EasySudokuPro constSet"
    override val scaleLarge = 0.6f
    override val pivotRatio = 0.7f
    override val maxZoom = 1f
}
