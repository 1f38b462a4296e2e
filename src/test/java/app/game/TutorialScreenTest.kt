package app.game

import android.graphics.Typeface
import app.font.FontScript
import app.gamelevel.GridCell
import app.level.Level
import app.locale.Language
import app.sudoku.Pattern2
import com.talderix.easysudokupro.core.App
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tutorial overlay over the game screen: it opens at its first page, turns pages, and can be skipped. */
@RunWith(RobolectricTestRunner::class)
class TutorialScreenTest {
    private val app = App.instance
    private val screen = GameScreen(app, Typeface.DEFAULT, FontScript.STANDARD, Language.fromSavedOrResources(app), 1080, 1920)
    private val tutorial = screen.tutorialScreen

    init {
        // The first tutorial (how to play) as the level select lists it: index and number 0.
        val level = GridCell(app, Typeface.DEFAULT, Level.TUTORIAL, 0, 0, 0, 1080f, 0f, 480000L, Pattern2.BASIC)
        runBlocking { tutorial.startLevel(level).await() }
        tutorial.nextTutorial()
    }

    @Test
    fun theTutorialOpensAtItsFirstPageAndNextTurnsOnePageToTheLast() {
        assertEquals(0, tutorial.stepIndex)
        assertTrue(tutorial.isActive)
        assertTrue(screen.gameBoard.tutorialActive)
        val last = tutorial.levelState.levelTitleIds.size - 1
        assertEquals(last, tutorial.levelState.lastPage)
        var page = 0
        while (page < last && tutorial.levelState.nextAbles[page]) {
            tutorial.advanceStep()
            assertEquals(++page, tutorial.stepIndex)
        }
        assertTrue(page > 0)
    }

    @Test
    fun skipEndsTheTutorial() {
        // Skip sits in the band above the board, on the right.
        val band = 1920f - screen.gameBoard.top
        val width = band * 0.7f * 3f
        val x = 1080f - (width / 2f + width * 0.1f)
        val y = 1920f - band / 2.1f
        assertTrue(tutorial.onTouchDown(x, y))
        assertTrue(tutorial.onTouchUp(x, y))
        assertFalse(tutorial.isActive)
        assertFalse(screen.gameBoard.tutorialActive)
    }
}
