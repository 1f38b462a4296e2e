/*
 * Gives the base values for every Settings2 property; subclasses can override them because the
 * class is open.
 */
package app.settings

import app.animation.Easing

open class DefaultSettings: Settings2 {
    /**
     * A frame duration of 16 ms, read by GameConst as frameDelay.
     */
    override  val frameDuration = 16L

    override val entryAnimation=Easing.IN_BACK
    override val inAnimation=Easing.IN_BACK
    override val outAnimation=Easing.OUT_BACK
    override val exitAnimation=Easing.OUT_BACK
    override val buttonAnimation =Easing.BUTTON_PUSH

    override val jitterAmount = 0.03f

    override val rowGap = 12
    override val columnGap = 12
    override val panelWidth = 30

    /**
     * The name "default" makes GameConst report a warning when it initializes.
     */
    override  val profileName = "default"

    override val scaleSmall=0.4f
    override val scaleMedium=0.3f
    override val scaleLarge=0.7f
    override val offsetX =0
    override val pivotRatio=0.5f
    override val maxZoom = 0.95f


}
