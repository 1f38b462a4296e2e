package app.menu

import android.graphics.Typeface
import app.locale.Language
import app.ui.event.ActionListener
import com.talderix.easysudokupro.core.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main menu's bar: its buttons reach the host, and closing it tells the host unless suppressed. */
@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private var closed = 0
    private val menu = MainMenu(App.instance, Typeface.DEFAULT, Language.fromSavedOrResources(App.instance), 1080, 1920, 150, MainMenu.Callback { closed++ })
    private val pressed = mutableListOf<Int>()

    init {
        menu.screenListener = ActionListener { _, index -> pressed.add(index) }
    }

    @Test
    fun aTapOnABarButtonAndTheBackAndMenuKeysReachTheHost() {
        // Five 150 wide buttons share 1080: 33 px gaps, so the back button is centred on (108, 75).
        assertTrue(menu.onTouchDown(108f, 75f))
        assertTrue(menu.onTouchUp(108f, 75f))
        assertTrue(menu.onBackPressed())
        assertTrue(menu.onMenuKey())
        assertEquals(listOf(1, 1, 5), pressed)
    }

    @Test
    fun closingTellsTheCallbackUnlessSuppressedUntilTheNextResume() {
        menu.close()
        menu.suppressBack = true
        menu.close()
        assertEquals(1, closed)
        menu.onResume()
        menu.close()
        assertEquals(2, closed)
    }
}
