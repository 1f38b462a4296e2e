/*
 * Checks the status bar built by LevelCompleteScreen: its clock, its slide in and out, and the
 * drawing of its time. A TickListener set in init records each value passed to onTick. The clock
 * test feeds changeState fixed timestamps and checks the elapsed time and the last tick. The slide
 * test animates in, sets the slide-out state directly as GameScreen does, and records each end.
 * The drawing test counts glDrawArrays calls on a proxy GL10 under an Arabic locale.
 */
package app.game

import android.graphics.Typeface
import app.anim.FrameIoState
import app.font.FontScript
import app.graphics.GlRenderer
import app.sudoku.GameState
import app.text.Anchor
import com.talderix.easysudokupro.core.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.util.Locale
import javax.microedition.khronos.opengles.GL10

/** The game's status bar: its clock, and its slide in and out. */
@RunWith(RobolectricTestRunner::class)
class LevelCompleteScreenTest {
    /**
     * The numbers place the bar on a 1080×1920 screen.
     */
    private val bar = LevelCompleteScreen(App.instance, Typeface.DEFAULT, 0f, 1920f, 1080f, 1750f, 540f, FontScript.STANDARD)
    private val ticks = mutableListOf<Long>()

    init {
        bar._onGameStateChangeListener = object : TickListener {
            override fun onTick(current: Long) {
                ticks.add(current)
            }

            override fun onReset() {}
        }
    }

    @Test
    fun theClockLeavesThePauseOutAndTellsTheBoardHowLongItWas() {
        bar.changeState(GameState.NOT_YET_STARTED, 0L)
        // Play runs from 1000 to 11000 (10000 ms) and from 71000 to 76000 (5000 ms), 15000 ms in
        // all. The pause spans 11000 to 71000, which is 60000 ms.
        bar.changeState(GameState.IN_PROGRESS, 1_000L)
        bar.changeState(GameState.PAUSE, 11_000L)
        // The second PAUSE must not restart the pause. Otherwise the last tick would be 51000
        // instead of 60000.
        bar.changeState(GameState.PAUSE, 20_000L)
        bar.changeState(GameState.IN_PROGRESS, 71_000L)
        bar.changeState(GameState.END, 76_000L)
        assertEquals(15_000L, bar.elapsedTime)
        assertEquals(60_000L, ticks.last())
        assertEquals(GameState.END, bar.getState())
    }

    @Test
    fun eachSlideEndsOnceAndTheSlidOutBarIsInactive() {
        val ends = mutableListOf<FrameIoState>()
        bar._onGamePartsFrameIoEndListener = FrameEndListener { _, state -> ends.add(state) }
        bar.startFrameIn()
        // The slide in must finish within these 100 frames to record its end.
        repeat(100) { bar.animate() }
        // As GameScreen starts the slide out once the board has left.
        bar.frameCounter = 0
        // The counter is zeroed before the state changes, so the slide out starts from its first
        // frame.
        bar.frameIoState = FrameIoState.FRAME_OUT
        repeat(100) { bar.animate() }
        // Each slide must report its end exactly once, in order.
        assertEquals(listOf(FrameIoState.FRAME_IN, FrameIoState.FRAME_OUT), ends)
        assertFalse(bar.isActive)
    }

    @Test
    fun theClockDrawsEveryDigitWhereTheLocaleWritesOtherDigits() {
        var quads = 0
        // Every call on the proxy returns null; only glDrawArrays is counted, once for each drawn
        // quad.
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, method, _ ->
            if (method.name == "glDrawArrays") quads++
            null
        } as GL10
        val locale = Locale.getDefault()
        // Under Egyptian Arabic, locale formatting uses other digit shapes, and the clock must
        // still draw one quad per character.
        Locale.setDefault(Locale("ar", "EG"))
        try {
            // 3723000 ms is 3723 s, which is 1 h 2 min 3 s, shown as "1:02:03".
            GlRenderer.drawTime(gl, 540f, 1800f, 40f, 40f, FontScript.STANDARD.smallFont, 3_723_000L, -0.38f, false, Anchor.RIGHT, 1f, 1f, 1f, 1f)
        } finally {
            // The default locale is restored in finally, so later tests are not affected.
            Locale.setDefault(locale)
        }
        // "1:02:03": five digits and two colons
        assertEquals(7, quads)
    }
}
