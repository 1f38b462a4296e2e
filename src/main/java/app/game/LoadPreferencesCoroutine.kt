/*
 * Restores the engine's auto-pencil, mistake-display and mistake-check settings from preferences,
 * forcing auto-pencil OFF on levels without hints, then syncs the number-lock buttons.
 */
package app.game

import app.gamelevel.BaseGameLevel
import app.sudoku.Toggle
import com.talderix.easysudokupro.core.Pref

fun GameEngine.loadPreferences(gameLevel: BaseGameLevel) {
    autoPencilMode = if (gameLevel.showHints)
        Pref.getInt("PrKA", defaultValue = 0).let {
            // A stored value matching no Toggle keeps the current mode.
            Toggle.values().find { toggle -> toggle.value == it } ?: autoPencilMode
        }
    else
        Toggle.OFF
    showMistakes = Pref.getBoolean("PrKB", defaultValue = showMistakes)
    checkMistakes = Pref.getBoolean("PrKC", defaultValue = checkMistakes)
    view.updateNumLockButtons(autoPencilMode == Toggle.ON)
}
