/*
 * Receives the survey library's report of whether a survey is available, and only logs it through
 * the manager.
 */
package app.survey

import theoremreach.com.theoremreach.TheoremReachSurveyAvailableListener

class SurveyAvailableListener(private val manager: SurveyManager) : TheoremReachSurveyAvailableListener {
    override fun theoremreachSurveyAvailable(surveyAvailable: Boolean) {
        manager.logInfo("theoremreachSurveyAvailable:$surveyAvailable")
    }
}
