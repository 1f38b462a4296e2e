/*
 * Loads the puzzle with gameId by forwarding every argument to searchAndLoadPuzzleData.
 */
package app.game

import app.gamelevel.BaseGameLevel

suspend fun PuzzleData.searchGame(
    level: BaseGameLevel,
    gameEngine: GameEngine,
    layout: BoardView,
    gameId: Int
) {
    searchAndLoadPuzzleData(level, gameEngine, layout, gameId)
}
