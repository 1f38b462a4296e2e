/*
 * Feeds fixed positions to TechniqueSolver and reads back what it leaves on the MarkerPanel:
 * target cells, highlighted cells and two digit sets. record builds a PuzzleRecord from an 81-char
 * string, marking every candidate or none. Each case line lists a technique, its position and the
 * expected panel state as sorted comma lists, with "-" for no digits. A last test checks how
 * PuzzleRecord finds candidates through rows, columns, boxes and note groups, and which marks
 * setPendings keeps.
 */
package app.solver

import android.content.Context
import app.game.MarkerPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TechniqueSolverTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    /**
     * The solver writes its result into this panel, so the panel's fields are read after each
     * call.
     */
    private val panel = MarkerPanel(context, android.graphics.Typeface.DEFAULT, 1080, 1920, 27f, 1700f, 114f, 114f)
    private val solver = TechniqueSolver(panel)
    /**
     * Box number per cell, counted left to right and top to bottom: cell 40 gives 40/27·3 + 40%9/3
     * = 3 + 1 = 4, the centre box.
     */
    private val boxes = IntArray(81) { it / 27 * 3 + it % 9 / 3 }

    /** The position (81 chars, '.' empty) with every candidate marked, or with no marks. */
    private fun record(position: String, marked: Boolean = true): PuzzleRecord {
        val record = PuzzleRecord(boxes, IntArray(81))
        // Any char that is not a digit, such as '.', becomes 0, an empty cell.
        val values = IntArray(81) { position[it].digitToIntOrNull() ?: 0 }
        val candidates = record.findCandidates(values)
        // Index 0 of each BooleanArray is never set; digits 1 to 9 use their own index. Filled
        // cells have null candidates, so they get no marks.
        record.setPendings(values, Array(81) { c -> BooleanArray(10) { marked && candidates[c]?.contains(it) == true } })
        return record
    }

    /**
     * Sorting makes the text independent of the set's order.
     */
    private fun cells(set: Set<Int>) = set.sorted().joinToString(",")
    /**
     * digits[0] is never looked at, so a panel with no digit set prints "-".
     */
    private fun digits(d: MarkerPanel.Digits) = (1..9).filter { d.digits[it] }.joinToString("").ifEmpty { "-" }

    // technique, position, target cells, highlighted cells, pattern digits, digits the targets lose
    private val cases = listOf(
        "FILL_LAST_ONE 693582.7...871.392.7.349856.3..67.8..86.517.3.2.4386198691.3..7.1.....383..8...6. 14 3,4,5,12,13,21,22,23 6 -",
        "CRBE 6.358........1...2.7...9.......6..8......17...2.4..6.9..9.....7.1.....3.3..8...6. 26 0,51,79 6 -",
        "NAKED_SINGLE 6.3582.......1...2.7...9..6....6..8......17...2.4.86.9..91....7.1.....3.3..8...6. 21 3,4,5,13,19,23,26,48,57,75 3 -",
        "HIDDEN_SINGLE 6.358........1...2.7...9..6....6..8......17...2.4.86.9..91....7.1.....3.3..8...6. 5 17,46 2 -",
        "NAKED_PAIR 693582.7...8.1.392.7.349856.3..6..8..86..17.3.2.4386198691.3..7.1.....383..8...6. 27,29,36 45,47 57 57",
        "HIDDEN_PAIR ....13......2.7.4..3....9.7.89.3.5.1..3...6..6......9..7.4...69.9..8.....4......2 0,2 0,2 47 25689",
        "CCM ..5736.8..7.289....8.5147.3.5..7863.6...5...7.9..6...5834695172.6.341..8519827346 37,38,45,47 27,29 2 2",
        "NAKED_TRIPLE 682413...731659.8.4592786315748.....12359.8..896..2..5348...9..21598....9673...18 7,34,61 43,52,70 467 467",
        "HIDDEN_TRIPLE .7.56..9.1..729...9.63.47.5.9.25...7...9.7.4.7..846....1.49....3..17528....6....4 74,78,79 74,78,79 179 2358",
        "NAKED_QUAD 5942637..76.4..32523.7.5694.458..9.2.72...84.9861..5374.3...2..8276..15.6.9...4.. 58,59,76 57,67,68,75 3459 3459",
        "HIDDEN_QUAD 9...4....827596341.4.3.2.9.3524..916798165234.6.923785...6........2.946.....34... 54,56,72,74 54,56,72,74 2469 135",
        "X_WING 453621879798...612216798534.4..7.18668714..531..86...786.2.7.919.1.867.5.7..1..68 47,50,51 46,52,64,70 2 2",
        "SWORD_FISH 295768143478153296.6.429758.2...75.4.592.4671...5.69.298.6.24155.2..1867.1.8.5329 27,29,31,45,47,49,67 18,20,36,40,56,58 3 3",
        "XY_WING ..56429832869534173947816259523681748..1.45.2.4.2.58..52843.7.1...51.2484..82735. 1 0,63,73 167 1",
        "JERRY_FISH 1362.85.78..5371.65.716..837854126393.16..7.8.69783.156189..37..5387196.97.3.6851 19,58 4,7,10,11,16,37,43,74,76 4 4",
    ).map { it.split(" ") }

    @Test
    fun eachTechniqueIsTheFirstFoundWithItsCells() {
        for (case in cases) {
            val technique = case[0]
            // findTechnique returns the first technique that applies, so each position must not
            // also allow an easier one that is checked earlier.
            assertEquals(technique, solver.findTechnique(context, record(case[1])).name)
            // The four panel fields are joined in the same order as the rest of the case line, so
            // one string compare checks them all.
            assertEquals(technique, case.drop(2).joinToString(" "),
                "${cells(panel.targetCells)} ${cells(panel.highlightCells)} ${digits(panel.firstHighlights)} ${digits(panel.secondHighlights)}")
        }
    }

    @Test
    fun withoutMarksOnlyTheValueTechniquesAreFound() {
        // The first three cases are destructured into name, position and targets; the remaining
        // fields are ignored.
        for ((technique, position, targets) in cases.take(3)) {
            assertEquals(technique, solver.findPendingTechnique(context, record(position, false))?.name)
            assertEquals(targets, cells(panel.targetCells))
        }
        // The hidden single position gives null when no marks are set.
        assertNull(solver.findPendingTechnique(context, record(cases[3][1], false)))
        // Nothing applies to these marks: the hint falls back to UNEXPECTED.
        val stuck = ".1..6.9.5254319867.9..581.2....73528.2.68.793783925416.7..3.254132547689....9.371"
        // A full set of marks that no technique applies to gives UNEXPECTED, not null.
        assertEquals(TechniqueSolver.Result.UNEXPECTED, solver.findTechnique(context, record(stuck)))
    }

    @Test
    fun candidatesFollowRowsColumnsRegionsAndNoteGroups() {
        // Cells 0 and 80 share note group 1 (ones digit of 1, tens digit of 12), so they see each other.
        val notes = IntArray(81).also { it[0] = 1; it[80] = 12 }
        val record = PuzzleRecord(boxes, notes)
        val values = IntArray(81).also { it[0] = 5 }
        // Cell 0 holds 5, so its row, its column, its box and its note group lose 5.
        val candidates = record.findCandidates(values)
        val withoutFive = (1..9).filter { it != 5 }
        // Cell 8 shares the row, 72 the column, 20 the box (20/27 = 0, 20%9/3 = 0) and 80 only the
        // note group.
        for (cell in listOf(8, 72, 20, 80)) assertEquals(withoutFive, candidates[cell])
        assertEquals((1..9).toList(), candidates[40])
        // A filled cell has no candidate list.
        assertNull(candidates[0])
        val marks = Array(81) { BooleanArray(10) }.also { it[0][3] = true; it[40][5] = true; it[80][5] = true }
        record.setPendings(values, marks)
        // The mark on filled cell 0 is dropped; only the empty cells with marks are listed.
        assertEquals(listOf(40, 80), record.pendingCells.toList())
        assertTrue(record.isCandidate(40, 5))
        // The mark of 5 on cell 80 is kept even though 5 is not a candidate there.
        assertFalse(record.isCandidate(80, 5))
        assertEquals("5", record.pendingText(80))
    }
}
