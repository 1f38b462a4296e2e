package app.survey

import app.screen.ScreenRender
import theoremreach.com.theoremreach.TheoremReach

/**
 * Resumes the survey library with the renderer's activity; posted to the main thread.
 */
class SurveyTask(private val render: ScreenRender) : Runnable {
    override fun run() {
        TheoremReach.getInstance().onResume(render.activity)
    }
}
