package app.game

import app.solver.PuzzleRecord
import app.sudoku.GameState

/**
 * What the dialogs (pause menu, pencilmark-conflict and check-mistake dialogs) ask of the game
 * engine.
 */
interface Zone2 {
    fun setAutoCheck(enabled: Boolean, saveAsDefault: Boolean)

    fun setGameStatus(state: GameState, createdAt: Long)

    fun setShowMistakes(v: Boolean, saveAsDefault: Boolean)

    fun resetTimer()

    fun persist()

    fun saveGame()

    fun flashMistakes(record: PuzzleRecord.CheckResult)

    fun applyNumberToRegion(n: Int, number: Int, isUser: Boolean)
}
