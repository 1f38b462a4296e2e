/*
 * Sets up the TheoremReach survey library for one activity. It first makes sure a user id is kept
 * in its own shared preferences, then initialises the library with the API key. After that it
 * installs the navigation text and the reward, survey and availability listeners. The reward
 * listener receives the saveJewel function and this manager; callback is a public var.
 */
package app.survey

import android.app.Activity
import android.content.Context
import app.flags.Callback
import app.log.LogLevel
import app.logging.LoggerHolder
import app.prefs.AbstractSharedPref
import app.util.DateFormatter
import com.talderix.MonetizeException
import java.util.UUID
import java.util.concurrent.ExecutionException
import theoremreach.com.theoremreach.TheoremReach
import theoremreach.com.theoremreach.TheoremReachSurveyListener

class SurveyManager(
    activity: Activity,
    apiKey: String,
    navigationBarText: String,
    saveJewel: (Context, Int) -> Pair<String, String>,
    var callback: Callback
) {
    object SurveyPrefs : AbstractSharedPref("TheoremReachSharedPrefs")

    val appContext = activity.applicationContext
    private val userIdKey = "ThRuId"

    init {
        // Load the stored user id, creating and saving a random one when none exists yet
        val prefs = SurveyPrefs

        // Each pass commits a new random id and reads it back; an id that is already stored skips
        // the loop entirely.
        var userId = prefs.loadString(appContext, userIdKey, null)
        // count starts at 1 and is bumped before each try, so at most ten commits run. Once the
        // tenth has run (count 11), the loop stops with a fresh random id that is not stored and
        // reports a MonetizeException.
        var count = 1
        while (userId == null) {
            count += 1
            try {
                val uuid = UUID.randomUUID().toString()
                prefs.commit(appContext, userIdKey, uuid).apply {
                    logInfo("userId save success:$this")
                }
            } catch (e: ExecutionException) {
                LoggerHolder.logger?.report(e)
            } catch (e: InterruptedException) {
                LoggerHolder.logger?.report(e)
            }
            userId = prefs.loadString(appContext, userIdKey, null)
            if (count > 10) {
                userId = UUID.randomUUID().toString()
                MonetizeException("TheoremReach userId can't be created over 10 times.").also { ex ->
                    LoggerHolder.logger?.report(ex)
                }
                break
            }
        }
        logInfo("userId load count:$count")


        // Init the library
        TheoremReach.initWithApiKeyAndUserIdAndActivityContext(apiKey, userId as String, activity)

        try {
            // DateFormatter.separator is stripped from the text; any failure here is logged and
            // setup carries on.
            val text = navigationBarText.replace(DateFormatter.separator, "")
            TheoremReach.getInstance().setNavigationBarText(text)
        } catch (e: Exception) {
            val stackTrace = DateFormatter.stackTrace(e)
            LoggerHolder.logger?.log(LogLevel.ERROR, "TheoremReach", stackTrace)
        }
        TheoremReach.getInstance().setTheoremReachRewardListener(RewardListener(this, saveJewel, activity))
        TheoremReach.getInstance()
            .setTheoremReachSurveyListener(object : TheoremReachSurveyListener {
                override fun onRewardCenterOpened() {
                    logInfo("onRewardCenterOpened")
                }

                override fun onRewardCenterClosed() {
                    logInfo("onRewardCenterClosed")
                }
            })
        TheoremReach.getInstance().setTheoremReachSurveyAvailableListener(SurveyAvailableListener(
            this
        ))

    }

    fun logInfo(message: String) {
        LoggerHolder.logger?.log(LogLevel.INFO, "TheoremReach", message)
    }
}
