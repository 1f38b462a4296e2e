package app.game

import kotlinx.coroutines.delay

/**
 * Flashes each group for 30 frames in order, pausing with delay(30) between groups.
 */
suspend fun completeEffect(completedNumbers:List<List<Int>>, board:BoardView) {
    for (cells in completedNumbers) {
        for (cellIndex in cells) {
            board.flashCell(cellIndex)
        }
        delay(30L)
    }
}
