/*
 * Flashes each group of board cells together, then calls CollectionUtils.delay(30L) before the
 * next group, so the groups show as waves.
 */
package app.game

import app.util.CollectionUtils

suspend fun completeEffect(completedNumbers:List<List<Int>>, board:GameBoard) {
    for (cells in completedNumbers) {
        for (cellIndex in cells) {
            board.flashCell(cellIndex)
        }
        CollectionUtils.delay(30L)
    }
}
