/*
 * Plays games on a full GameScreen the way a player does, mostly through touch events at the
 * centres of cells and keys. play builds the screen, sets a dialog listener that answers every
 * dialog as not shown, and sets an ad factory that always picks COMPLETE_CLEARED. It then loads
 * the level, waits on GameScreen.lock until the worker load is ready, draws frames and taps the
 * start message. The helpers turn cell indices and digits into tap positions, and empty lists the
 * cells whose value is 0. Tests that use item keys first set the matching count in
 * app.propertyData, because those keys spend it.
 */
package app.game

import android.graphics.Typeface
import app.dialog.GameDialogListener
import app.dialog.MessageDialog
import app.font.FontScript
import app.gamelevel.BaseGameLevel
import app.gamelevel.NumberGameLevel
import app.level.Level
import app.locale.Language
import app.property.ItemKind
import app.screen.AdapterFactory
import app.ui.event.ActionListener
import app.sudoku.Confirmation
import app.sudoku.GameKind
import app.sudoku.GameState
import app.sudoku.MarkerMode
import app.sudoku.Pattern2
import app.sudoku.PendingFlag
import app.sudoku.StarLevel
import com.talderix.easysudokupro.core.App
import glstub.StubGl10
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** A game played on the game screen as the player plays it: touches on the board and the keys. */
@RunWith(RobolectricTestRunner::class)
class GameEngineTest {
    private val app = App.instance
    private val gl = StubGl10().gl
    private val dialogs = mutableListOf<String>()

    /** A puzzle of level 4 far enough in for every item key (they unlock over the first puzzles of a level). */
    private fun level() = NumberGameLevel(app, FontScript.STANDARD, Level.L04, 5, 40005, 1080f, 0f, 0, 480000L, Pattern2.BASIC)

    /** The screen with a game of [level] loaded (new, or the saved one) and started by tapping its start message. */
    private fun play(level: BaseGameLevel, wip: Confirmation = Confirmation.NO) = GameScreen(app, Typeface.DEFAULT, FontScript.STANDARD, Language.values()[0], 1080, 1920).apply {
        _onInvokeDialogListener = Dialogs()
        gameEngine._onLoadAds = object : AdapterFactory {
            // The factory returns the same mode for every level.
            override fun createAdapter(level: BaseGameLevel) = GameEffectScreen.Mode.COMPLETE_CLEARED
        }
        visible = true
        onSetGame(level, wip)
        // loadReady is read under the lock the loader uses. This wait has no time limit, unlike
        // waitFor.
        while (!synchronized(GameScreen.lock) { loadReady }) Thread.sleep(10)
        onGameReady()
        // The 260 frames are drawn before the tap at the screen centre, 540×960 on 1080×1920, and
        // the assert below checks that this tap started the game.
        repeat(260) { draw(gl) }
        tap(540f, 960f)
        assertEquals(GameState.IN_PROGRESS, levelScreen.getState())
    }

    /** Waits (loads run on worker threads) until [done], 20 s at most. */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // The check is repeated after the loop, so a timeout fails the test.
        assertTrue(done())
    }

    private fun GameScreen.tap(x: Float, y: Float) {
        onTouchDown(x, y)
        onTouchUp(x, y)
    }

    private fun GameScreen.tapCell(cell: Int) = tap(gameBoard.cellCenterX(cell), gameBoard.cellCenterY(cell))

    /**
     * A key is tapped at its centre, so the press and release land on the same button.
     */
    private fun GameScreen.tapKey(button: PictButton) = tap(button.centerX(), button.centerY())

    private fun GameScreen.digitKey(n: Int) = listOf(number1Button, number2Button, number3Button, number4Button, number5Button,
        number6Button, number7Button, number8Button, number9Button)[n - 1]

    /**
     * Cells are numbered row by row from 0 to 80, with index / 9 as the row and index % 9 as the
     * column.
     */
    private fun GameScreen.empty() = (0 until 81).filter { gameBoard.values[it] == 0.toByte() }

    /**
     * Picks the smallest digit that is not the answer: for an answer of 1 it gives 2, otherwise 1.
     */
    private fun GameScreen.wrongDigit(cell: Int) = (1..9).first { it != gameEngine.answer[cell].toInt() }

    @Test
    fun aDigitIsPlacedOnTheTappedCellUndoneAndRedone() {
        val screen = play(level())
        val cell = screen.empty()[0]
        screen.tapCell(cell)
        screen.tapKey(screen.digitKey(7))
        assertEquals(7, screen.gameBoard.values[cell].toInt())
        screen.tapKey(screen.undoButton)
        assertEquals(0, screen.gameBoard.values[cell].toInt())
        screen.tapKey(screen.redoButton)
        assertEquals(7, screen.gameBoard.values[cell].toInt())
    }

    @Test
    fun aCompletedBoardEndsTheGameWithTheStarsOfItsTime() {
        // Each pair is an elapsed time in ms and its expected stars: 420000 is 7 min, 660000 is 11
        // min and 780000 is 13 min.
        for ((elapsed, stars) in listOf(420000L to StarLevel.STAR_3, 660000L to StarLevel.STAR_2, 780000L to StarLevel.STAR_1)) {
            val level = level()
            val screen = play(level)
            val before = app.propertyData.stars
            // The time is set before the board is filled, so the end of the game reads it.
            screen.levelScreen.initialBaseTime = elapsed
            for (cell in screen.empty()) {
                // Fills every empty cell with its answer through the engine calls, not taps, which
                // ends the game on the last cell.
                screen.gameEngine.onCellPress(cell)
                screen.gameEngine.onNumberPress(screen.gameEngine.answer[cell].toInt())
            }
            assertTrue(screen.gameEngine.gameEnded)
            assertEquals(GameState.END, screen.levelScreen.getState())
            assertEquals(stars, level.status)
            // The player's star total grows by the stars of the level reached.
            assertEquals(before + stars.stars, app.propertyData.stars)
            // The level's puzzleNo is expected to be 0 after the game ends.
            assertEquals(0, level.puzzleNo)
        }
    }

    @Test
    fun aSavedGameResumesCellForCellWithItsTime() {
        val level = level()
        val screen = play(level)
        // The destructuring needs at least two empty cells.
        val (first, second) = screen.empty()
        screen.tapCell(first)
        // The wrong digit stays on the board, which checks that the save keeps wrong entries too.
        screen.tapKey(screen.digitKey(screen.wrongDigit(first)))
        // This tap turns on pencil-mark mode, so the 4 on the second cell becomes a PENDING1 mark,
        // which is checked after the resume.
        screen.tapKey(screen.pendingButton)
        screen.tapCell(second)
        screen.tapKey(screen.digitKey(4))
        // The pause is stamped 5 s ahead of now, so the saved elapsed time is at least 5000 ms.
        screen.levelScreen.changeState(GameState.PAUSE, System.currentTimeMillis() + 5000)
        screen.gameEngine.saveGame()
        // The empty block runs on the write dispatcher, so the test waits until that dispatcher
        // reaches it after the save has queued its writes.
        runBlocking(app.playData.writeDispatcher) {}

        val resumed = play(level, Confirmation.YES)
        // The resumed board must match the board that was saved.
        assertArrayEquals(screen.gameBoard.values, resumed.gameBoard.values)
        assertEquals(PendingFlag.PENDING1, resumed.gameBoard.getMode(second, 4))
        assertEquals(screen.gameEngine.moveHistory, resumed.gameEngine.moveHistory)
        assertTrue(resumed.levelScreen.elapsedTime >= 5000)
    }

    @Test
    fun checkMistakeFlagsAWrongDigitAndAutoPencilMarksFillTheCandidates() {
        val screen = play(level())
        val cell = screen.empty()[0]
        screen.tapCell(cell)
        screen.tapKey(screen.digitKey(screen.wrongDigit(cell)))
        // The true argument and the !! follow the engine's signature; a null record fails the test
        // here.
        val record = screen.gameEngine.findMistakes(screen.levelScreen.getGameLevel(), true)!!
        assertTrue(record.hasMistake)
        // The mistake flags must mark the one wrong cell and nothing else.
        assertEquals(listOf(cell), record.mistakes.indices.filter { record.mistakes[it] })
        // One check is granted, and it must be spent by the tap.
        app.propertyData.checkCount = 1
        screen.tapKey(screen.checkMistakeButton)
        // Idles the main looper for 10 s of virtual time, so work posted by the key runs before
        // the asserts.
        ShadowLooper.idleMainLooper(10_000, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(screen.gameBoard.highlighted[cell])
        assertEquals(0, app.propertyData.checkCount)

        // Erase removes the wrong digit from the still-selected cell before pencil marks are
        // filled in.
        screen.tapKey(screen.eraseButton)
        app.propertyData.autoPencilmarkCount = 1
        screen.tapKey(screen.autoPencilMarkButton)
        ShadowLooper.idleMainLooper(10_000, java.util.concurrent.TimeUnit.MILLISECONDS)
        val board = screen.gameBoard
        for (c in screen.empty()) {
            // Every mark in an empty cell must include its answer, and no mark may repeat a digit
            // already placed in the cell's row (index / 9), column (index % 9) or region.
            val marked = (1..9).filter { board.getMode(c, it) != PendingFlag.NONE }
            assertTrue(screen.gameEngine.answer[c].toInt() in marked)
            for (d in marked) assertFalse((0 until 81).any { it != c && board.values[it].toInt() == d &&
                (it / 9 == c / 9 || it % 9 == c % 9 || board.regions[it] == board.regions[c]) })
        }
        screen.tapKey(screen.undoButton)
        // A single undo must remove every automatic mark.
        assertTrue(screen.empty().all { c -> (1..9).all { board.getMode(c, it) == PendingFlag.NONE } })
    }

    @Test
    fun theTechniqueHintShowsAStepThatPlaysOn() {
        val screen = play(level())
        // One hint is granted for the tap.
        app.propertyData.hintCount = 1
        screen.tapKey(screen.techniqueHintButton)
        val panel = screen.markerPanel
        assertTrue(panel.isActive)
        assertNotNull(panel.technique)
        assertTrue(panel.targetCells.isNotEmpty())
        // The hint pauses the clock, and pressing ok must resume the game.
        assertEquals(GameState.PAUSE, screen.levelScreen.getState())
        repeat(20) { screen.draw(gl) }
        screen.tap(panel.okButton.x, panel.okButton.y)
        assertFalse(panel.isActive)
        assertEquals(GameState.IN_PROGRESS, screen.levelScreen.getState())
    }

    /** Placing a digit takes that digit's pencil marks out of the cell's row, column and box, as one undo step. */
    @Test
    fun placingADigitClearsItsPencilMarksInItsUnits() {
        val screen = play(level())
        val board = screen.gameBoard
        // other is a later empty cell in the same row as the first empty cell; first throws if
        // that row has no other empty cell.
        val (cell, other) = screen.empty().let { e -> e[0] to e.drop(1).first { it / 9 == e[0] / 9 } }
        val digit = screen.gameEngine.answer[cell].toInt()
        // In pencil mode the answer digit goes into other as a mark. Pencil mode is turned off
        // again before the digit is placed in cell.
        screen.tapKey(screen.pendingButton)
        screen.tapCell(other)
        screen.tapKey(screen.digitKey(digit))
        assertEquals(PendingFlag.PENDING1, board.getMode(other, digit))
        screen.tapKey(screen.pendingButton)
        screen.tapCell(cell)
        screen.tapKey(screen.digitKey(digit))
        assertEquals(PendingFlag.NONE, board.getMode(other, digit))
        // One undo must restore both the placed digit and the mark it cleared.
        screen.tapKey(screen.undoButton)
        assertEquals(0, board.values[cell].toInt())
        assertEquals(PendingFlag.PENDING1, board.getMode(other, digit))
    }

    /** The marker costs one item, then cycles its levels for free for three minutes. */
    @Test
    fun theMarkerCyclesForFreeForThreeMinutesAfterItIsBought() {
        val screen = play(level())
        // With two markers, the first tap buys one and the second tap within the free time costs
        // nothing, leaving 1.
        app.propertyData.markerCount = 2
        screen.tapKey(screen.markerButton)
        assertEquals(MarkerMode.MARKER_LEVEL1, screen.gameBoard.getMarkerLevel())
        screen.tapKey(screen.markerButton)
        assertEquals(MarkerMode.MARKER_LEVEL2, screen.gameBoard.getMarkerLevel())
        assertEquals(1, app.propertyData.markerCount)
        // Moves the start back 180001 ms, 1 ms past three minutes (180000 ms), so the next tap
        // must buy again and the level goes back to MARKER_LEVEL1.
        screen.gameBoard.markerStartTime -= 180001L
        screen.tapKey(screen.markerButton)
        assertEquals(MarkerMode.MARKER_LEVEL1, screen.gameBoard.getMarkerLevel())
        assertEquals(0, app.propertyData.markerCount)
    }

    /** NumLock: the digit chosen first goes into each tapped cell, and erase, chosen the same way, clears one. */
    @Test
    fun numLockEntersTheChosenDigitOnTappedCellsAndEraseClearsThem() {
        val screen = play(level())
        val (first, second) = screen.empty()
        // With NumLock on, the digit is chosen first and each tapped cell then receives it.
        screen.tapKey(screen.numLockButton)
        screen.tapKey(screen.digitKey(screen.gameEngine.answer[first].toInt()))
        screen.tapCell(first)
        assertEquals(screen.gameEngine.answer[first], screen.gameBoard.values[first])
        screen.tapKey(screen.eraseButton)
        screen.tapCell(first)
        assertEquals(0, screen.gameBoard.values[first].toInt())
        // Without NumLock, erase clears the selected cell.
        screen.tapKey(screen.numLockButton)
        screen.tapCell(second)
        screen.tapKey(screen.digitKey(screen.gameEngine.answer[second].toInt()))
        screen.tapKey(screen.eraseButton)
        assertEquals(0, screen.gameBoard.values[second].toInt())
    }

    /** The technique hint's tutorial plays over a tutorial puzzle; its return button brings the game back as it was. */
    @Test
    fun theTechniqueHintsTutorialReturnsToTheGame() {
        val level = level()
        val screen = play(level)
        // The load requests, answered as the host does.
        screen.screenListener = ActionListener { _, code ->
            if (code == 3) screen.onTechHintTutorialReady()
            if (code == 5) screen.onStartGame()
        }
        val cell = screen.empty()[0]
        screen.tapCell(cell)
        screen.tapKey(screen.digitKey(screen.gameEngine.answer[cell].toInt()))
        // A copy is taken because the tutorial loads its puzzle into the same board.
        val values = screen.gameBoard.values.copyOf()
        app.propertyData.hintCount = 1
        screen.tapKey(screen.techniqueHintButton)
        val panel = screen.markerPanel
        screen.tap(panel.techniqueButton.x, panel.techniqueButton.y)
        waitFor { screen.gameBoard.tutorialActive }
        // The current level must have switched to a tutorial puzzle.
        assertEquals(GameKind.TUTORIAL, screen.currentGameLevel().displayMode)

        // The return button sits in the band above the board, where a tutorial's skip is.
        val band = 1920f - screen.gameBoard.top
        screen.tap(540f, 1920f - band / 2.1f)
        // Waits until the original level object is back and the game is no longer waiting to
        // start.
        waitFor { screen.currentGameLevel() == level && screen.levelScreen.getState() != GameState.NOT_YET_STARTED }
        assertFalse(screen.tutorialScreen.isActive)
        // The board must hold exactly the digits it had before the hint, including the one just
        // placed.
        assertArrayEquals(values, screen.gameBoard.values)
    }

    /** The layer shows as soon as a game is chosen, before the load has set a level: nothing needing one draws yet. */
    @Test
    fun theGameScreenDrawsBeforeItsFirstLoad() {
        // Has no assert: the test passes when draw throws nothing before any level is set.
        GameScreen(app, Typeface.DEFAULT, FontScript.STANDARD, Language.values()[0], 1080, 1920).apply { visible = true }.draw(gl)
    }

    /** The dialogs answer that they showed nothing, so the game goes on by itself. */
    private inner class Dialogs : GameDialogListener {
        /**
         * Only the names of message and shop dialogs are recorded, in dialogs.
         */
        override fun showMessageDialog(contents: MessageDialog.Contents, message: String?) { dialogs += contents.name }
        /**
         * false reports that the dialog was not shown.
         */
        override fun showAutoPencilmarkDialog(mainu: BaseGameLevel) = false
        override fun showMistakeRemoverDialog(use: Boolean, numX: Int, explain: Int, isRaw: BooleanArray, forbiddenIs: BooleanArray) = false
        override fun showCrashRemoverDialog(mosaic: Int, boxWidth: Int) = false
        override fun showItemShopDialog(item: ItemKind, doWhite: Boolean) { dialogs += item.name }
        override fun showSettingDialog(noAds: Boolean, doWhite: Boolean, boolValue: Boolean) {}
        override fun onGamePartsFrameOut() {}
        override fun showPausingDialog(quitVisible: Boolean) {}
        override fun showNoticeDialog() = false
        override fun showAdsWithoutContinueDialog(mainU: BaseGameLevel) {}
        override fun showClearedDialog(gameLevel: BaseGameLevel, doWhite: Boolean) {}
    }
}
