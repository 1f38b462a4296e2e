package control

import app.gamelevel.BaseGameLevel
import app.sudoku.Confirmation

/**
 * What the dialogs ask of the host about games: set up level (resuming its saved game or not),
 * start it once the dialog is gone, leave the game, and whether one is on.
 */
interface OnControlGameListener {
    fun playGame(level: BaseGameLevel, wip: Confirmation)

    fun startSelectedGame()

    fun finishGame()

    fun isInGame(): Boolean
}
