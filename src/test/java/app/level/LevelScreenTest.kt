/*
 * Drives the level select on its own. Play rows are written straight into the play data table and
 * a saved level is put in Pref before the cleared-share banner is read asynchronously. Taps are
 * sent after a draw has laid out the children, and a short wait plus a looper idle lets the
 * delayed hiding of the last banner run.
 */
package app.level

import android.graphics.Typeface
import app.ui.event.ActionListener
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.Pref
import glstub.StubGl10
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The level select: each banner shows its level's share of cleared puzzles, and a tap opens its level. */
@RunWith(RobolectricTestRunner::class)
class LevelScreenTest {
    private val app = App.instance
    private val screen = LevelScreen(app, Typeface.DEFAULT, 1080, 1920, 10f)

    @Test
    fun bannersShowTheClearedShareAndTheLastPlayedLevelComesBack() {
        for (id in 1..3) {
            // Three rows with a nonzero PlDC, all with the same PlDB as the saved level.
            app.playData.database.execSQL("INSERT INTO play_data_table (PlDA, PlDB, PlDC) VALUES (?, ?, ?)", arrayOf(40000 + id, 4, 2))
        }
        // A puzzle tried but not cleared (no stars) does not count.
        app.playData.database.execSQL("INSERT INTO play_data_table (PlDA, PlDB, PlDC) VALUES (?, ?, ?)", arrayOf(40004, 4, 0))
        // The level saved under PrKG is the one the banner is expected to report back.
        Pref.putInt("PrKG", 4)
        val banner = runBlocking { screen.getLevelClearedProperty().await() }
        assertEquals(Level.L04, banner.level)
        // The fourth, star-less row is left out of the expected share; the tolerance absorbs float
        // rounding.
        assertEquals(300f / 7000f, banner.progress, 1e-6f)
    }

    @Test
    fun aTapOnABannerOpensItsLevelAndTheMoreGamesBannerHidesWithoutHouseAds() {
        val opened = mutableListOf<Level>()
        screen.screenListener = ActionListener { _, index -> opened.add(Level.PLAYABLE_LEVELS[index]) }
        // Drawing once through the stub GL gives the children their positions; before that, the
        // banner's rectangle is not laid out.
        screen.draw(StubGl10().gl)
        val banner = screen.children[2].position
        val x = (banner.left + banner.right) / 2f
        val y = (banner.top + banner.bottom) / 2f
        screen.onTouchDown(x, y)
        screen.onTouchUp(x, y)
        // The listener maps the index it receives through PLAYABLE_LEVELS, so the tapped third
        // child must report the index of L02.
        assertEquals(listOf(Level.L02), opened)

        // The hiding happens later on the main looper, so the test sleeps before idling it.
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        assertFalse(screen.children.last().visible)
    }
}
