package app.game

import android.content.Context
import app.solver.TechniqueSolver

/**
 * The technique hint panel. TechniqueSolver fills its cells and digits: targetCells are the cells
 * the hint acts on (the cell to fill, or the cells that lose marks), highlightCells the cells that
 * make the pattern, excludedCells the cells ruled out for the digit; firstHighlights holds the
 * pattern's digits (the digit to fill for a single) and secondHighlights the digits the target
 * cells lose.
 */
class MarkerPanel(val context: Context) {
    var solver: TechniqueSolver? = null
    var technique: TechniqueSolver.Result? = null
    val targetCells: MutableSet<Int> = LinkedHashSet()
    val highlightCells: MutableSet<Int> = LinkedHashSet()
    val excludedCells: MutableSet<Int> = LinkedHashSet()
    val firstHighlights = Digits()
    val secondHighlights = Digits()

    fun clear() {
        targetCells.clear()
        highlightCells.clear()
        excludedCells.clear()
    }

    /** Digits 1..9 of a hint; slot 0 is unused. */
    class Digits {
        val digits = BooleanArray(10)

        fun reset() = digits.fill(false)
    }
}
