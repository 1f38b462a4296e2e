/*
 * Copies the active settings into constants when the companion is first accessed. Values are read
 * only once, so replacing SettingsHolder.settings after that has no effect here.
 */
package app.settings

import app.log.LogLevel
import app.logging.LoggerHolder

class GameConst{
companion object {
    val frameDelay = SettingsHolder.settings.frameDuration
    val pivotRatio = SettingsHolder.settings.pivotRatio
    val offsetX = SettingsHolder.settings.offsetX
    val maxZoom = SettingsHolder.settings.maxZoom
    val jitterAmount = SettingsHolder.settings.jitterAmount

    val smallScale = SettingsHolder.settings.scaleSmall
    val mediumScale = SettingsHolder.settings.scaleMedium
    val largeScale = SettingsHolder.settings.scaleLarge

    val entryAnimation = SettingsHolder.settings.entryAnimation
    val inAnimation = SettingsHolder.settings.inAnimation
    val exitAnimation = SettingsHolder.settings.exitAnimation
    val outAnimation = SettingsHolder.settings.outAnimation
    val buttonAnimation = SettingsHolder.settings.buttonAnimation

    /**
     * Runs after the properties above, in declaration order. It logs which profile set the
     * constants and reports when that profile is still "default".
     */
    init {
        val profileName = SettingsHolder.settings.profileName
        val message = "Const is set by \"$profileName\""
        LoggerHolder.logger?.log(LogLevel.INFO, "OpenGl", message)
        if (profileName == "default") {
            LoggerHolder.logger?.report(Throwable("Warning. Is the const setting overridden? OpenGl Const set by $profileName"))
        }
    }
}
}
