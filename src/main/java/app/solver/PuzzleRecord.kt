package app.solver

/**
 * One position of a board: the region of each cell (shapes), the note groups (colors), the values
 * and the player's pencil marks. Two cells see each other when they share a row, a column, a
 * region id, or a non-zero note digit (a note packs two group digits, ones and tens, as
 * GameEngine.applyNumberToRegion reads them).
 */
class PuzzleRecord(regions: IntArray, notes: IntArray) {

    val cellCount = regions.size
    val size = Math.sqrt(cellCount.toDouble()).toInt()
    val shapes = regions
    val colors = notes
    val values = IntArray(cellCount)

    /** pendings[cell][digit] for digit 1..size; slot 0 is unused. */
    val pendings = Array(cellCount) { BooleanArray(size + 1) }

    /** Every group of cells that may not repeat a digit: rows, columns, regions, note groups. */
    val units = ArrayList<IntArray>()
    val rows = ArrayList<IntArray>()
    val columns = ArrayList<IntArray>()
    val regionUnits = ArrayList<IntArray>()
    val sees = Array(cellCount) { BooleanArray(cellCount) }

    init {
        for (r in 0 until size) {
            rows.add(IntArray(size) { r * size + it })
            columns.add(IntArray(size) { it * size + r })
        }
        regions.distinct().forEach { id -> regionUnits.add(cellsWhere { regions[it] == id }) }
        units.addAll(rows)
        units.addAll(columns)
        units.addAll(regionUnits)
        for (g in 1..9) {
            val group = cellsWhere { notes[it] != 0 && (notes[it] % 10 == g || notes[it] / 10 % 10 == g) }
            if (group.size > 1) units.add(group)
        }
        for (unit in units) for (a in unit) for (b in unit) if (a != b) sees[a][b] = true
    }

    private fun cellsWhere(test: (Int) -> Boolean) = (0 until cellCount).filter(test).toIntArray()

    /** Each empty cell of values with the digits, ascending, that none of the cells it sees holds. */
    fun findCandidates(values: IntArray): Map<Int, List<Int>> {
        val result = LinkedHashMap<Int, List<Int>>()
        for (cell in 0 until cellCount) {
            if (values[cell] == 0) {
                result[cell] = (1..size).filter { d -> (0 until cellCount).none { sees[cell][it] && values[it] == d } }
            }
        }
        return result
    }

    /** Takes the values and the marks (marks[cell][digit]); the marks of filled cells are dropped. */
    fun setPendings(values: IntArray, marks: Array<BooleanArray>) {
        values.copyInto(this.values)
        for (cell in 0 until cellCount) {
            for (d in 1..size) pendings[cell][d] = values[cell] == 0 && marks[cell][d]
        }
    }

    /** The empty cells with at least one mark. */
    val pendingCells: Iterable<Int>
        get() = (0 until cellCount).filter { cell -> (1..size).any { pendings[cell][it] } }

    /** True when the cell is empty and no cell it sees holds the digit. */
    fun isCandidate(cell: Int, digit: Int): Boolean {
        return values[cell] == 0 && (0 until cellCount).none { sees[cell][it] && values[it] == digit }
    }

    fun pendingText(cell: Int): String = (1..size).filter { pendings[cell][it] }.joinToString("")

    /**
     * What a mistake check found: hasMistake when any cell is flagged, the count of marks that are
     * no candidate, the count of cells whose marks miss the answer (or that need marks), and the
     * flagged cells.
     */
    class CheckResult(
        val hasMistake: Boolean,
        val nonCandidateCount: Int,
        val missingCount: Int,
        val mistakes: BooleanArray,
    )
}
