/*
 * Forwards an activity resume to the TheoremReach singleton on the main thread, from any
 * dispatcher.
 */
package app.survey

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import theoremreach.com.theoremreach.TheoremReach

suspend fun resumeSurvey(activity: Activity) {
    withContext(Dispatchers.Main) {
        TheoremReach.getInstance().onResume(activity)
    }
}
