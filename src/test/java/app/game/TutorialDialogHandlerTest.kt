/*
 * Builds a game screen on a Level.L04 puzzle loaded from the app's puzzle data, answers the
 * confirm through TutorialDialogHandler, lets the main looper run the posted work, then checks the
 * tutorial flag and the pencil marks on every cell.
 */
package app.game

import android.graphics.Typeface
import app.font.FontScript
import app.gamelevel.NumberGameLevel
import app.level.Level
import app.locale.Language
import app.sudoku.Pattern2
import app.sudoku.PendingFlag
import com.talderix.easysudokupro.core.App
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The answer to the auto-pencilmark confirm: the first use is free and marks the empty cells. */
@RunWith(RobolectricTestRunner::class)
class TutorialDialogHandlerTest {
    @Test
    fun confirmingSpendsTheFreeUseAndPencilsTheEmptyCells() {
        val app = App.instance
        val screen = GameScreen(app, Typeface.DEFAULT, FontScript.STANDARD, Language.fromSavedOrResources(app), 1080, 1920)
        val level = NumberGameLevel(app, FontScript.STANDARD, Level.L04, 1, 40001, 1080f, 0f, 0, 480000L, Pattern2.BASIC)
        // The level is set on the level screen before the table is selected and the puzzle
        // searched, so that the search fills the same board and engine the screen uses.
        screen.levelScreen._gameLevel = level
        app.puzzleData.selectTable(level)
        // The final argument 0 is passed as it stands; the assertions below only rely on the board
        // afterwards holding both given and empty cells.
        runBlocking { app.puzzleData.searchGame(level, screen.gameEngine, screen.gameBoard, 0) }
        val board = screen.gameBoard
        // The free use must still be unspent here, or the confirm would not be its first use.
        assertFalse(app.propertyData.isTutorialDone())

        assertTrue(TutorialDialogHandler(screen).onConfirmed())
        // The marking runs as work posted to the main looper, so it is idled (up to 30 seconds)
        // before the board is read.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertTrue(app.propertyData.isTutorialDone())
        for (cell in 0 until 81) {
            val marked = (1..9).any { board.getMode(cell, it) != PendingFlag.NONE }
            // A cell counts as marked if any digit 1 to 9 has a mode other than NONE; this must
            // hold for empty cells (value 0) and must not hold for filled ones.
            assertTrue(marked == (board.values[cell] == 0.toByte()))
        }
    }
}
