/*
 * Builds a randomly chosen order of cell groups and flashes them group by group, as completeEffect
 * does, but with a pause of 40 and the flash scale first set to 1.0. The groups are either runs of
 * board.size consecutive indices or columns stepped by board.size, each order possibly reversed,
 * or square rings growing from one of five pivot cells. Every random choice comes from the shared
 * DateFormatter.random.
 */
package app.game

import app.util.DateFormatter
import app.util.CollectionUtils

suspend fun flashWhiteEffect(board:GameBoard) {
    var completedNumbers :MutableList<List<Int>> = ArrayList()
    if (DateFormatter.random.nextBoolean()) {
        //Vertical or horizontal.
        if (DateFormatter.random.nextBoolean()) {
            //Horizontal.
            for(columnIndex in 0 until board.size) {
                val lineNumbers:MutableList<Int> = ArrayList()
                // Group i holds indices size*i through size*(i+1)-1; for example, size 9 and i = 2
                // give 18..26.
                for(rowIndex in board.size * columnIndex until board.size * (columnIndex+1)) {
                    lineNumbers.add(rowIndex)
                }
                completedNumbers.add(lineNumbers)
            }
            if (DateFormatter.random.nextBoolean()) {
                //Reverse rows.
                completedNumbers.reverse()
            }
        } else {
            //Vertical.
            for(rowIndex in 0 until board.size) {
                val lineNumbers:MutableList<Int> = ArrayList()
                // Starting at rowIndex and stepping by board.size takes one cell from each run;
                // for example, size 9 and start 2 give 2, 11, 20 and so on while the index stays
                // below cellCount.
                for(cellIndex in rowIndex until board.cellCount step board.size) {
                    lineNumbers.add(cellIndex)
                }
                completedNumbers.add(lineNumbers)
            }
            if (DateFormatter.random.nextBoolean()) {
                //Reverse rows.
                completedNumbers.reverse()
            }
        }
    } else {
        //Spread outward from a pivot cell.
        val pivotIndex = when(DateFormatter.random.nextInt(5)) {
            // With a board 9 wide of 81 cells, the five choices are indices 0, 8, 40, 72 and 80.
            1 -> board.size - 1
            2 -> board.cellCount / 2
            3 -> board.cellCount - board.size
            4 -> board.cellCount - 1
            else -> 0
        }
        // Splits the index into column and row; for example, 40 with size 9 gives x 4 and y 4.
        val pivotX = pivotIndex % board.size
        val pivotY = pivotIndex / board.size

        // Ring `size` is the border of the square of half-width size around the pivot, and ring 0
        // is the pivot alone.
        for(size in 0 until board.size) {
            val numbers:MutableList<Int> = ArrayList()
            for(x in pivotX - size .. pivotX + size) {
                for(y in pivotY - size .. pivotY + size) {
                    // Only border cells are kept, so no cell is repeated within or across rings.
                    if (x == pivotX - size || x == pivotX + size || y == pivotY - size || y == pivotY + size) {
                        val index: Int = board.indexOf(x, y)
                        // Skips coordinates for which indexOf returns -100; near an edge the loops
                        // reach below 0 and past size-1.
                        if (index != -100) {
                            numbers.add(index)
                        }
                    }
                }
            }
            completedNumbers.add(numbers)
        }
    }
    board.setFlashScale(1.0f)
    for (cells in completedNumbers) {
        for (cellIndex in cells) {
            board.flashCell(cellIndex)
        }
        CollectionUtils.delay(40L)
    }
}

/** The board, as the effects name it. */
internal typealias GameBoard = BoardView
