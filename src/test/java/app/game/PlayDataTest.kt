/*
 * Tests the data side of a game through app.puzzleData and the engine and board of a GameScreen
 * that is never drawn. newGame follows the game's own order: it sets the status bar's level,
 * selects the puzzle table, searches a puzzle into the engine and board, then records the start.
 * The first test checks the givens against the solution, checks that the solution is a valid
 * sudoku, and reads the puzzle's row straight from the database. The second test places a digit
 * and two pencil marks, waits for the writes, and loads the game in progress into a fresh screen.
 */
package app.game

import android.graphics.Typeface
import app.database.DatabaseHelper
import app.font.FontScript
import app.gamelevel.BaseGameLevel
import app.gamelevel.NumberGameLevel
import app.level.Level
import app.locale.Language
import app.sudoku.Pattern2
import app.sudoku.PendingFlag
import com.talderix.easysudokupro.core.App
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data side of a game: a puzzle searched for a level, and a game in progress saved and loaded back. */
@RunWith(RobolectricTestRunner::class)
class PlayDataTest {
    private val app = App.instance

    private fun screen() = GameScreen(app, Typeface.DEFAULT, FontScript.STANDARD, Language.values()[0], 1080, 1920)

    private fun level() = NumberGameLevel(app, FontScript.STANDARD, Level.L04, 1, 40001, 1080f, 0f, 0, 480000L, Pattern2.BASIC)

    /** Searches and loads a new puzzle for [level] into [screen], and starts it as the game would. */
    private fun newGame(screen: GameScreen, level: BaseGameLevel) {
        screen.levelScreen._gameLevel = level // the status bar's level, as GameScreen.onSetGame sets it
        // A table is selected before each search, both for a new puzzle and for a saved game.
        app.puzzleData.selectTable(level)
        // The search runs as a coroutine, so runBlocking holds the test until the board and answer
        // are filled.
        runBlocking { app.puzzleData.searchGame(level, screen.gameEngine, screen.gameBoard, 0) }
        app.puzzleData.updateAtStartOfGame(level)
    }

    @Test
    fun aPuzzleOfTheLevelIsSearchedAndLoadedWithItsSolution() {
        val screen = screen()
        val level = level()
        newGame(screen, level)
        val board = screen.gameBoard
        val answer = screen.gameEngine.answer
        for (i in 0 until 81) {
            // At the start only givens are on the board, so values equal markers, and each given
            // must match the answer.
            assertEquals(board.markers[i], board.values[i])
            if (board.markers[i] != 0.toByte()) assertEquals(answer[i], board.markers[i])
        }
        for (unit in 0 until 9) {
            assertEquals((1..9).toSet(), (0 until 9).map { answer[unit * 9 + it].toInt() }.toSet())
            assertEquals((1..9).toSet(), (0 until 9).map { answer[it * 9 + unit].toInt() }.toSet())
            // The box formula maps unit and position to a cell. For example, unit 4 and position 5
            // give 27 + 3 + 9 + 2 = 41, which is row 4, column 5, in the centre box.
            assertEquals((1..9).toSet(), (0 until 9).map { answer[unit / 3 * 27 + unit % 3 * 3 + it / 3 * 9 + it % 3].toInt() }.toSet())
        }
        assertNotEquals(0, level.puzzleNo)
        // Reads the PzDC column of the row whose PzDA is the loaded puzzleNo, and moveToFirst must
        // find that row.
        val technique = DatabaseHelper(app, "puzzleData.db", 1, "sqlite/puzzleData.zip").readableDatabase
            .rawQuery("SELECT PzDC FROM pz_table WHERE PzDA = ?", arrayOf(level.puzzleNo.toString()))
            .use { it.moveToFirst(); it.getInt(0) }
        // The value must lie within L04's startBoard to endBoard index range.
        assertTrue(technique in Level.L04.startBoard.index..Level.L04.endBoard.index)
    }

    @Test
    fun aGameInProgressIsSavedAndLoadedBackCellForCell() {
        val screen = screen()
        val level = level()
        newGame(screen, level)
        val engine = screen.gameEngine
        val board = screen.gameBoard
        // Cells without a given are the ones the player can fill.
        val empty = (0 until 81).filter { board.markers[it] == 0.toByte() }
        engine.inputNumber(empty[0], engine.answer[empty[0]].toInt())
        // In PENDING1 mode, 3 and 8 both go into the second cell as marks, not as a value.
        engine.setPendingMode(PendingFlag.PENDING1)
        engine.inputNumber(empty[1], 3)
        engine.inputNumber(empty[1], 8)
        engine.setPendingMode(PendingFlag.NONE)
        // Waits until the write dispatcher runs this empty block after the writes queued by the
        // moves.
        runBlocking(app.playData.writeDispatcher) {}

        val resumed = screen()
        app.puzzleData.selectTable(level)
        // searchWipGame loads the saved game for the level instead of a new puzzle.
        runBlocking { app.puzzleData.searchWipGame(level, resumed.gameEngine, resumed.gameBoard) }
        assertArrayEquals(board.values, resumed.gameBoard.values)
        // modes holds one array per cell, so each cell is compared on its own.
        for (i in 0 until 81) assertArrayEquals(board.modes[i], resumed.gameBoard.modes[i])
        // The undo history must come back in the same order.
        assertEquals(engine.moveHistory, resumed.gameEngine.moveHistory)
    }
}
