// Stand-in for the TheoremReach survey SDK (not served here). It keeps the settings and listeners
// the app gives it; no survey server is reachable, so no survey is ever available, the reward
// center opens and closes empty, and no reward is paid.
package theoremreach.com.theoremreach

import android.app.Activity

fun interface TheoremReachRewardListener {
    fun onReward(quantity: Int)
}

interface TheoremReachSurveyListener {
    fun onRewardCenterOpened()
    fun onRewardCenterClosed()
}

fun interface TheoremReachSurveyAvailableListener {
    fun theoremreachSurveyAvailable(surveyAvailable: Boolean)
}

class TheoremReach private constructor(val apiKey: String, val userId: String) {
    var navigationBarText: String = ""
        private set
    private var rewardListener: TheoremReachRewardListener? = null
    private var surveyListener: TheoremReachSurveyListener? = null
    private var availableListener: TheoremReachSurveyAvailableListener? = null

    fun setNavigationBarText(text: String) { navigationBarText = text }
    fun setTheoremReachRewardListener(listener: TheoremReachRewardListener) { rewardListener = listener }
    fun setTheoremReachSurveyListener(listener: TheoremReachSurveyListener) { surveyListener = listener }
    fun setTheoremReachSurveyAvailableListener(listener: TheoremReachSurveyAvailableListener) { availableListener = listener }

    fun isSurveyAvailable(): Boolean = false

    /** Checks for surveys again and tells the availability listener. */
    fun onResume(activity: Activity) {
        availableListener?.theoremreachSurveyAvailable(isSurveyAvailable())
    }

    fun showRewardCenter() {
        surveyListener?.onRewardCenterOpened()
        surveyListener?.onRewardCenterClosed()
    }

    companion object {
        private var instance: TheoremReach? = null

        @JvmStatic
        fun initWithApiKeyAndUserIdAndActivityContext(apiKey: String, userId: String, activity: Activity): TheoremReach =
            TheoremReach(apiKey, userId).also { instance = it }

        @JvmStatic
        fun getInstance(): TheoremReach =
            instance ?: throw IllegalStateException("TheoremReach is not initialized")
    }
}
