package app.game

import app.gamelevel.BaseGameLevel

/**
 * Uses level.puzzleNo as the id and passes true as the last argument.
 */
suspend fun PuzzleData.searchWipGame(
    level: BaseGameLevel,
    gameEngine: GameEngine,
    layout: BoardView
) {
    val sId = level.puzzleNo
    loadPuzzleData(level, gameEngine, layout, sId, true)
}
