/*
 * Builds SurveyManager twice on one activity and reads the TheoremReach singleton. This checks
 * that the user id made by the first build is kept by the second and saved in SurveyPrefs, and
 * that line breaks are dropped from the bar text.
 */
package app.survey

import android.app.Activity
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import theoremreach.com.theoremreach.TheoremReach

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SurveyManagerTest {
    @Test
    fun theSurveyUserIdIsMadeOnceAndKept() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The jewel saver returns the count as text and an empty second string; it is only passed
        // along here.
        val saveJewel: (Context, Int) -> Pair<String, String> = { _, n -> "$n" to "" }
        SurveyManager(activity, "key", "Back to\ngame", saveJewel) {}
        val first = TheoremReach.getInstance().userId
        // The newline is removed, not replaced by a space.
        assertEquals("Back togame", TheoremReach.getInstance().navigationBarText)
        SurveyManager(activity, "key", "", saveJewel) {}
        // An empty bar text on the second build leaves the user id unchanged.
        assertEquals(first, TheoremReach.getInstance().userId)
        assertEquals(first, SurveyManager.SurveyPrefs.loadString(activity, "ThRuId", null))
    }
}
