package app.game

import app.gamelevel.BaseGameLevel
import app.sudoku.Confirmation

/** How the host (the dialogs' play and cleared flows) starts, readies and resumes a game on the game screen. */
interface LevelLoadHook {
    fun onSetGame(gameLevel: BaseGameLevel, tryWip: Confirmation)

    fun onGameReady()

    fun onStartGame()

    fun onNextGame()

    fun onTechHintTutorialReady()

    fun resumeGameState(): Boolean
}
