/*
 * Runs the real MainActivity under Robolectric and drives its screen renderer. GL frames are drawn
 * by hand through a stub, with the main looper idled between frames. The tests cover the flow from
 * level select to puzzle list, play dialog, game screen, pause and quit, plus back and menu key
 * routing. They also cover a locked puzzle and the ad mode chosen after a clear. Loads run on
 * worker threads, so until polls with frames until a condition holds or 20 seconds pass.
 */
package app.screen

import android.view.KeyEvent
import app.font.FontScript
import app.game.GameEffectScreen
import app.gamelevel.BaseGameLevel
import app.gamelevel.NumberGameLevel
import app.level.Level
import app.sudoku.GameState
import app.sudoku.Pattern2
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.MainActivity
import glstub.StubGl10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The host side of the layers: the menu, the level select and puzzle list, the dialogs and the game screen joined. */
@RunWith(RobolectricTestRunner::class)
class ScreenRenderTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The renderer is created during the activity's setup; the !! fails the test at once if it was
     * not.
     */
    private val render = activity._screenRender!!
    private val gl = StubGl10().gl

    /** Frames of the GL thread, with the main looper's work between them. */
    private fun frames(n: Int = 120) = repeat(n) {
        render.onDrawFrame(gl)
        // Idling after each frame runs whatever the frame posted to the main looper before the
        // next frame starts.
        ShadowLooper.idleMainLooper()
    }

    /** Waits (loads run on worker threads) until [done], drawing frames meanwhile. */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            frames(1)
            Thread.sleep(5)
        }
        // Checked again after the loop, so running out of time fails here.
        assertTrue(done())
    }

    @Test
    fun aPuzzleOfTheListIsPlayedOnTheGameScreenAndQuittingItBringsTheListBack() {
        // Index 0 on the level screen's listener opens the first level's puzzle list.
        render.levelScreen.screenListener!!.onAction(render.levelScreen, 0)
        // The screen can be visible while the renderer still holds its lock, so both are awaited
        // before touching it.
        until { render.gameLevelScreen.visible && !render.isScreenLocked }
        assertFalse(render.levelScreen.visible)

        val puzzle = render.gameLevelScreen.children.first() as BaseGameLevel
        render.gameLevelScreen.screenListener!!.onAction(puzzle, 0)
        frames()
        val play = render.dialogScreen.playDialog
        assertTrue(play.visible)
        play.pressSprite(play.playButton)
        // currentGameLevel may throw while the game is still loading; runCatching turns that into
        // "not yet".
        until { render.gameScreen.scrollBoardView.visible && runCatching { render.gameScreen.currentGameLevel() == puzzle }.getOrDefault(false) }
        assertTrue(render.isInGame())
        assertFalse(render.mainMenu.visible || render.gameLevelScreen.visible)
        assertEquals(puzzle, render.gameScreen.currentGameLevel())
        // At least one nonzero cell shows that the puzzle's givens reached the board.
        assertTrue(render.gameScreen.gameBoard.values.any { it != 0.toByte() })

        // The start message is tapped away, play begins; the back key pauses it with the pause menu.
        frames(260)
        // Cell 40 is the middle cell of the 81; its centre is tapped.
        render.gameScreen.onTouchDown(render.gameScreen.gameBoard.cellCenterX(40), render.gameScreen.gameBoard.cellCenterY(40))
        render.gameScreen.onTouchUp(render.gameScreen.gameBoard.cellCenterX(40), render.gameScreen.gameBoard.cellCenterY(40))
        // Only after the tap has been handled does the game report IN_PROGRESS.
        assertEquals(GameState.IN_PROGRESS, render.gameScreen.levelScreen.getGameState())
        assertTrue(render.onBackPressed())
        frames()
        val pause = render.dialogScreen.pausingDialog
        assertTrue(pause.visible)
        // Resume closes the pause menu and the clock runs again; back pauses once more.
        pause.pressSprite(pause.resumeButton)
        frames()
        assertEquals(GameState.IN_PROGRESS, render.gameScreen.levelScreen.getGameState())
        assertTrue(render.onBackPressed())
        frames()
        assertTrue(pause.visible)
        pause.pressSprite(pause.quitButton)
        frames()
        // Confirming the quit with yes is what returns to the list.
        render.dialogScreen.quitGameDialog.pressSprite(render.dialogScreen.quitGameDialog.yesButton)
        until { render.gameLevelScreen.visible }
        assertFalse(render.isInGame())
        assertTrue(render.mainMenu.visible)
        // No dialog may stay open over the puzzle list.
        assertFalse(render.dialogScreen.isShowing)
    }

    @Test
    fun backOnThePlayDialogThatNextOpensAfterAClearGoesToThePuzzleList() {
        render.levelScreen.screenListener!!.onAction(render.levelScreen, 0)
        until { render.gameLevelScreen.visible && !render.isScreenLocked }
        val puzzle = render.gameLevelScreen.children.first() as BaseGameLevel
        render.gameLevelScreen.screenListener!!.onAction(puzzle, 0)
        frames()
        render.dialogScreen.playDialog.pressSprite(render.dialogScreen.playDialog.playButton)
        until { render.gameScreen.scrollBoardView.visible && runCatching { render.gameScreen.currentGameLevel() == puzzle }.getOrDefault(false) }
        // The clear opens the cleared dialog; its Next opens the next puzzle's play dialog over the ended game.
        render.dialogScreen.showClearedDialog(puzzle, false)
        frames()
        render.dialogScreen.clearedDialog.pressSprite(render.dialogScreen.clearedDialog.nextButton)
        // The play dialog must be the one for the following puzzle, not the cleared one.
        until { render.dialogScreen.playDialog.visible && render.dialogScreen.playDialog.gameLevel == puzzle.nextLevel }
        frames()
        // Back on that dialog leaves the game and returns to the list below the main menu.
        assertTrue(render.onBackPressed())
        until { render.gameLevelScreen.visible }
        assertFalse(render.isInGame())
        assertTrue(render.mainMenu.visible)
    }

    @Test
    fun aLockedPuzzleDoesNotOpen() {
        // The task opens L02's puzzle list, which is awaited like the list opened from the level
        // screen.
        SkipLevelTask(render, Level.L02).run()
        until { render.gameLevelScreen.visible && !render.isScreenLocked }
        val puzzles = render.gameLevelScreen.children.filterIsInstance<BaseGameLevel>()
        render.gameLevelScreen.screenListener!!.onAction(puzzles[4], 0)
        frames()
        // Tapping the fifth puzzle opens no play dialog, while the first one does.
        assertFalse(render.dialogScreen.playDialog.visible)
        render.gameLevelScreen.screenListener!!.onAction(puzzles[0], 0)
        frames()
        assertTrue(render.dialogScreen.playDialog.visible)
    }

    @Test
    fun theMenuKeyAsksBeforeQuittingAndTheBackKeyGoesToTheOpenDialog() {
        // Runs the startup work the activity posted before the key is sent.
        ShadowLooper.idleMainLooper()
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)))
        frames()
        val quit = render.dialogScreen.quitDialog
        assertTrue(quit.visible)
        // The back key closes the dialog (the menu below would take it otherwise).
        assertTrue(render.onBackPressed())
        frames()
        assertFalse(quit.visible || render.dialogScreen.isShowing)
        // Closing the dialog must not finish the activity.
        assertFalse(activity.isFinishing)

        render.mainMenu.onMenuKey()
        frames()
        quit.pressSprite(quit.quitButton)
        frames()
        // Only the quit button of the dialog finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aClearIsFollowedByAnInterstitialUnlessAdsAreRemovedOrStopped() {
        val wallet = App.instance.propertyData
        val level = NumberGameLevel(activity, FontScript.STANDARD, Level.L01, 3, 10003, 720f, 1280f, 0, 300000L, Pattern2.BASIC)
        // createAdapter is called fresh for each check, because its result changes with the wallet
        // and with earlier calls.
        fun mode() = render.createAdapter(level)
        assertEquals(GameEffectScreen.Mode.COMPLETE_CLEARED_ADS, mode())

        // A paid ad stop replaces the interstitial with a plain clear.
        assertTrue(wallet.purchaseAdStop(1L, 20))
        assertEquals(GameEffectScreen.Mode.COMPLETE_CLEARED, mode())
        // The stop has run out: this clear offers the next one, the clear after shows ads again.
        wallet.adsStopUntil = System.currentTimeMillis() - 1
        // The first clear after the stop expires gets LAST_OF_STOPPING_ADS, and the second gets
        // ads again, so the call itself moves the state on.
        assertEquals(GameEffectScreen.Mode.LAST_OF_STOPPING_ADS, mode())
        assertEquals(GameEffectScreen.Mode.COMPLETE_CLEARED_ADS, mode())

        // Removing ads wins over the expired stop.
        wallet.removeAds = true
        assertEquals(GameEffectScreen.Mode.COMPLETE_CLEARED, mode())
    }
}
