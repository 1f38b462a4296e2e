/*
 * Checks the effect that plays at the end of a game, taken from a GameScreen's modePanel, and the
 * marker button's colour and ring. The play helper starts the effect and then calls animate and
 * draw on a stub GL until the effect hides, returning the frame count. The listener set in init
 * appends every mode the effect reports at its end. JUnit builds a new instance for each test
 * method, so each test sees only its own ends. The marker test drives a MarkerGameButton directly
 * through setItem and onMarkerProgress.
 */
package app.game

import android.graphics.Typeface
import app.font.FontScript
import app.locale.Language
import app.sudoku.MarkerMode
import app.sudoku.StarLevel
import com.talderix.easysudokupro.core.App
import gfx.Assets
import glstub.StubGl10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The clear effect that plays when a puzzle is solved, and the marker button's ring. */
@RunWith(RobolectricTestRunner::class)
class GameEffectScreenTest {
    private val app = App.instance
    private val gl = StubGl10().gl
    /**
     * A full 1080×1920 GameScreen is built only to reach its modePanel.
     */
    private val effect = GameScreen(app, Typeface.DEFAULT, FontScript.STANDARD, Language.fromSavedOrResources(app), 1080, 1920).modePanel
    private val ends = mutableListOf<GameEffectScreen.Mode>()

    init {
        effect._onGameEndListener = GameEndListener { ends.add(it) }
    }

    /** Plays the effect as the game layer would, frame by frame until it has hidden; returns the frames. */
    private fun play(mode: GameEffectScreen.Mode, stars: StarLevel): Int {
        effect.start(mode, stars)
        var frames = 0
        // The 5000-frame cap stops an effect that never hides; the test then fails on its asserts
        // instead of hanging.
        while (effect.visible && frames < 5000) {
            effect.animate()
            effect.draw(gl)
            frames++
        }
        return frames
    }

    @Test
    fun theEffectTellsItsEndOnceThenHides() {
        assertFalse(effect.visible)
        play(GameEffectScreen.Mode.COMPLETE_CLEARED_ADS, StarLevel.STAR_1)
        // The expected list has one entry, so a second report of the end, or none, fails.
        assertEquals(listOf(GameEffectScreen.Mode.COMPLETE_CLEARED_ADS), ends)
        assertFalse(effect.visible)
    }

    @Test
    fun threeStarsFlyInOneAfterAnotherSoTheyPlayLongerThanOne() {
        val one = play(GameEffectScreen.Mode.COMPLETE_CLEARED, StarLevel.STAR_1)
        val three = play(GameEffectScreen.Mode.COMPLETE_CLEARED, StarLevel.STAR_3)
        // Comparing frame counts from the same loop checks that three stars take more frames than
        // one.
        assertTrue(three > one)
        // Two plays must give exactly two end reports, one each.
        assertEquals(2, ends.size)
        effect.start(GameEffectScreen.Mode.COMPLETE_CLEARED, StarLevel.STAR_2)
        // dismiss must hide an effect that was started but not played out.
        effect.dismiss()
        assertFalse(effect.visible)
    }

    @Test
    fun theMarkerButtonTakesTheColourOfItsLevelAndItsRingShrinksWithTheTime() {
        val sheet = Assets.COMMON
        val button = MarkerGameButton(app, 1080, 1920, 0f, 100f, 100f, 100f,
            GameButtonPict(GameButtonPict.PictKind.MARKER_OFF, false, sheet, sheet.markerOff), FontScript.STANDARD)
        button.setItem(GameButtonPict(GameButtonPict.PictKind.MARKER_LEVEL2, false, sheet, sheet.markerLevel))
        assertEquals(MarkerMode.MARKER_LEVEL2.blue, button.markerBlue, 0f)
        assertEquals(GameButtonPict.PictKind.MARKER_LEVEL2, button.getPicture().type)
        button.onMarkerProgress(0.25f)
        // A progress of 0.25 is expected to give a quarter turn: 0.25 × 2π = π/2 radians.
        assertEquals(Math.PI.toFloat() / 2f, button.rotationAngle, 1e-5f)
        button.setItem(GameButtonPict(GameButtonPict.PictKind.MARKER_OFF, false, sheet, sheet.markerOff))
        // Going back to MARKER_OFF must make the ring fully transparent.
        assertEquals(0f, button.markerAlpha, 0f)
    }
}
