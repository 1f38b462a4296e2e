package app.game

import app.gamelevel.BaseGameLevel
import app.sudoku.Toggle
import com.talderix.easysudokupro.core.Pref

/**
 * Auto-pencil is read only when hints are shown, otherwise it is OFF. An unknown stored value
 * keeps the current mode.
 */
fun GameEngine.loadPreferences(gameLevel: BaseGameLevel) {
    autoPencilMode = if (gameLevel.showHints)
        Pref.getInt("PrKA", default = 0).let {
            Toggle.values().find { toggle -> toggle.value == it } ?: autoPencilMode
        }
    else
        Toggle.OFF
    showMistakes = Pref.getBoolean("PrKB", default = showMistakes)
    checkMistakes = Pref.getBoolean("PrKC", default = checkMistakes)
    view.setAutoPencilEnabled(autoPencilMode == Toggle.ON)
}
