package app.solver

import android.content.Context
import app.game.MarkerPanel

/**
 * Finds the easiest technique that applies to a position, in the order of Result, and shows it on
 * the hint panel (see MarkerPanel for what its cells and digits mean). Singles place a digit; the
 * other techniques remove the secondHighlights digits from the target cells. The hardest technique
 * on the way to the solution rates a puzzle.
 */
class TechniqueSolver(private val panel: MarkerPanel) {

    /** The techniques, easiest first; level 2 and below need no pencil marks. */
    enum class Result(val level: Int) {
        FILL_LAST_ONE(0),
        CRBE(1),
        NAKED_SINGLE(2),
        HIDDEN_SINGLE(3),
        NAKED_PAIR(4),
        HIDDEN_PAIR(5),
        CCM(6),
        NAKED_TRIPLE(7),
        HIDDEN_TRIPLE(8),
        NAKED_QUAD(9),
        HIDDEN_QUAD(10),
        X_WING(11),
        SWORD_FISH(12),
        XY_WING(13),
        JERRY_FISH(14),
        UNEXPECTED(15)
    }

    private lateinit var record: PuzzleRecord

    /** Candidate digits of each cell as bits 1..size; 0 for a filled cell. */
    private var masks = IntArray(0)

    /**
     * A technique found from the values alone (last empty cell of a house, cross-hatching of a
     * region, or a cell with one possible digit), or null when none applies.
     */
    fun findPendingTechnique(context: Context, record: PuzzleRecord): Result? {
        start(record) { cell, digit -> record.isCandidate(cell, digit) }
        return fillLastOne() ?: hiddenSingle(record.regionUnits, Result.CRBE) ?: nakedSingle()
    }

    /** The easiest technique that applies to the pencil marks, or UNEXPECTED when none does. */
    fun findTechnique(context: Context, record: PuzzleRecord): Result {
        start(record) { cell, digit -> record.pendings[cell][digit] }
        return fillLastOne()
            ?: hiddenSingle(record.regionUnits, Result.CRBE)
            ?: nakedSingle()
            ?: hiddenSingle(record.units.filter { it !in record.regionUnits }, Result.HIDDEN_SINGLE)
            ?: nakedSubset(2, Result.NAKED_PAIR)
            ?: hiddenSubset(2, Result.HIDDEN_PAIR)
            ?: lockedCandidates()
            ?: nakedSubset(3, Result.NAKED_TRIPLE)
            ?: hiddenSubset(3, Result.HIDDEN_TRIPLE)
            ?: nakedSubset(4, Result.NAKED_QUAD)
            ?: hiddenSubset(4, Result.HIDDEN_QUAD)
            ?: fish(2, Result.X_WING)
            ?: fish(3, Result.SWORD_FISH)
            ?: xyWing()
            ?: fish(4, Result.JERRY_FISH)
            ?: Result.UNEXPECTED
    }

    private fun start(record: PuzzleRecord, candidate: (Int, Int) -> Boolean) {
        this.record = record
        masks = IntArray(record.cellCount) { cell ->
            var mask = 0
            if (record.values[cell] == 0) {
                for (d in 1..record.size) if (candidate(cell, d)) mask = mask or (1 shl d)
            }
            mask
        }
    }

    private fun isEmpty(cell: Int) = record.values[cell] == 0

    private fun has(cell: Int, digit: Int) = masks[cell] and (1 shl digit) != 0

    private fun isFull(unit: IntArray) = unit.size == record.size

    private fun placed(unit: IntArray) = unit.fold(0) { m, c -> m or (1 shl record.values[c]) }

    private fun digitsOf(mask: Int) = (1..record.size).filter { mask and (1 shl it) != 0 }

    /** Shows the technique on the panel and returns it. */
    private fun show(
        result: Result, targets: Iterable<Int>, highlights: Iterable<Int>, excluded: Iterable<Int>,
        first: Int, second: Int,
    ): Result {
        panel.clear()
        panel.targetCells.addAll(targets)
        panel.highlightCells.addAll(highlights)
        panel.excludedCells.addAll(excluded)
        panel.firstHighlights.reset()
        panel.secondHighlights.reset()
        for (d in 1..record.size) {
            panel.firstHighlights.digits[d] = first and (1 shl d) != 0
            panel.secondHighlights.digits[d] = second and (1 shl d) != 0
        }
        return result
    }

    /** A house with one empty cell left takes the missing digit there. */
    private fun fillLastOne(): Result? {
        for (unit in record.units) {
            val empty = unit.filter { isEmpty(it) }
            if (isFull(unit) && empty.size == 1) {
                val digit = digitsOf(placed(unit).inv()).first()
                return show(Result.FILL_LAST_ONE, empty, unit.filter { it != empty[0] }, emptyList(), 1 shl digit, 0)
            }
        }
        return null
    }

    /** A digit that fits only one empty cell of a house; the cells holding it rule the others out. */
    private fun hiddenSingle(units: List<IntArray>, result: Result): Result? {
        for (unit in units) {
            if (!isFull(unit)) continue
            val placed = placed(unit)
            for (digit in 1..record.size) {
                if (placed and (1 shl digit) != 0) continue
                val cells = unit.filter { has(it, digit) }
                if (cells.size != 1) continue
                val excluded = unit.filter { isEmpty(it) && it != cells[0] }
                val holders = (0 until record.cellCount).filter { holder ->
                    record.values[holder] == digit && excluded.any { record.sees[holder][it] }
                }
                return show(result, cells, holders, excluded, 1 shl digit, 0)
            }
        }
        return null
    }

    /** An empty cell with one candidate; the filled cells it sees rule the other digits out. */
    private fun nakedSingle(): Result? {
        for (cell in 0 until record.cellCount) {
            val mask = masks[cell]
            if (mask != 0 && mask and (mask - 1) == 0) {
                val seen = (0 until record.cellCount).filter { record.sees[cell][it] && !isEmpty(it) }
                return show(Result.NAKED_SINGLE, listOf(cell), seen, emptyList(), mask, 0)
            }
        }
        return null
    }

    /** n cells of a house whose marks hold n digits between them: the house's other cells lose those digits. */
    private fun nakedSubset(n: Int, result: Result): Result? {
        for (unit in record.units) {
            val cells = unit.filter { Integer.bitCount(masks[it]) in 2..n }
            val found = combinations(cells.size, n) { pick ->
                val subset = pick.map { cells[it] }
                val digits = subset.fold(0) { m, c -> m or masks[c] }
                val targets = unit.filter { it !in subset && masks[it] and digits != 0 }
                if (Integer.bitCount(digits) == n && targets.isNotEmpty()) {
                    show(result, targets, subset, emptyList(), digits, digits)
                } else null
            }
            if (found != null) return found
        }
        return null
    }

    /** n digits that fit only n cells of a house: those cells lose their other marks. */
    private fun hiddenSubset(n: Int, result: Result): Result? {
        for (unit in record.units) {
            if (!isFull(unit)) continue
            val digits = (1..record.size).filter { d -> unit.count { has(it, d) } in 2..n }
            val found = combinations(digits.size, n) { pick ->
                val mask = pick.fold(0) { m, i -> m or (1 shl digits[i]) }
                val subset = unit.filter { masks[it] and mask != 0 }
                val others = subset.fold(0) { m, c -> m or masks[c] } and mask.inv()
                if (subset.size == n && others != 0) {
                    val targets = subset.filter { masks[it] and others != 0 }
                    val excluded = unit.filter { isEmpty(it) && it !in subset }
                    show(result, targets, subset, excluded, mask, others)
                } else null
            }
            if (found != null) return found
        }
        return null
    }

    /**
     * Pointing and claiming: when a digit's cells in one house all lie in a second house, the
     * second house's other cells lose the digit.
     */
    private fun lockedCandidates(): Result? {
        for (unit in record.units) {
            if (!isFull(unit)) continue
            for (digit in 1..record.size) {
                val cells = unit.filter { has(it, digit) }
                if (cells.size < 2) continue
                for (other in record.units) {
                    if (other === unit || cells.any { it !in other }) continue
                    val targets = other.filter { it !in unit && has(it, digit) }
                    if (targets.isNotEmpty()) {
                        val excluded = unit.filter { isEmpty(it) && it !in other }
                        return show(Result.CCM, targets, cells, excluded, 1 shl digit, 1 shl digit)
                    }
                }
            }
        }
        return null
    }

    /**
     * X-Wing (n = 2), Swordfish (3) and Jellyfish (4): n rows whose marks of a digit lie in n
     * columns between them take the digit out of those columns' other cells, and the same with
     * rows and columns swapped.
     */
    private fun fish(n: Int, result: Result): Result? {
        for (digit in 1..record.size) {
            for ((base, cover) in listOf(record.rows to record.columns, record.columns to record.rows)) {
                val lines = base.filter { line -> line.count { has(it, digit) } in 2..n }
                val found = combinations(lines.size, n) { pick ->
                    val picked = pick.map { lines[it] }
                    val positions = picked.fold(0) { m, line ->
                        line.indices.fold(m) { p, i -> if (has(line[i], digit)) p or (1 shl i) else p }
                    }
                    val cells = picked.flatMap { line -> line.filter { has(it, digit) } }
                    val targets = (0 until record.size).filter { positions and (1 shl it) != 0 }
                        .flatMap { cover[it].filter { c -> has(c, digit) && picked.none { line -> c in line } } }
                    if (Integer.bitCount(positions) == n && targets.isNotEmpty()) {
                        show(result, targets, cells, emptyList(), 1 shl digit, 1 shl digit)
                    } else null
                }
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * A pivot with marks xy sees one cell with xz and one with yz: whichever the pivot takes, one
     * of them is z, so cells seeing both lose z.
     */
    private fun xyWing(): Result? {
        val pairs = (0 until record.cellCount).filter { Integer.bitCount(masks[it]) == 2 }
        for (pivot in pairs) {
            val wings = pairs.filter { record.sees[pivot][it] && Integer.bitCount(masks[it] and masks[pivot]) == 1 }
            for (a in wings) {
                for (b in wings) {
                    val z = masks[a] and masks[b] and masks[pivot].inv()
                    if (a == b || z == 0 || (masks[a] or masks[b]) != (masks[pivot] or z)) continue
                    val targets = (0 until record.cellCount).filter {
                        it != pivot && record.sees[a][it] && record.sees[b][it] && masks[it] and z != 0
                    }
                    if (targets.isNotEmpty()) {
                        return show(Result.XY_WING, targets, listOf(pivot, a, b), emptyList(), masks[pivot] or z, z)
                    }
                }
            }
        }
        return null
    }

    /** Calls block with each n-element subset of 0 until count, in order, until it gives an answer. */
    private fun <T> combinations(count: Int, n: Int, block: (IntArray) -> T?): T? {
        if (n > count) return null
        val pick = IntArray(n) { it }
        while (true) {
            block(pick)?.let { return it }
            var i = n - 1
            while (i >= 0 && pick[i] == count - n + i) i--
            if (i < 0) return null
            pick[i]++
            for (j in i + 1 until n) pick[j] = pick[j - 1] + 1
        }
    }
}
