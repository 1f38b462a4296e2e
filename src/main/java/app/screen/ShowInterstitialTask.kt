package app.screen

import com.talderix.MyFatalException
import com.talderix.firebase.AppLogger
import util.CollectionUtils

suspend fun ScreenRender.showInterstitialTask() {

    logInfo("wait for launching ads activity.")
    // Waits 7000 ms, about 7 s, before the cleared dialog is triggered.
    CollectionUtils.delay(7000L)
    logInfo("trigger to show cleared dialog.")
    gameScreenHost.run {
        val task = showClearedDialogTask
        task?.run()
        if(task == null) {
            val ex = MyFatalException("showClearedDialogAfterInterstitialAds() _showClearedDialogTask is null!!")
            // Reported only; the flow continues so the screen still unlocks.
            AppLogger.helper.reportFatal(ex)
        }
        // Cleared so a stored task runs at most once.
        showClearedDialogTask = null
    }

    CollectionUtils.delay(10)
    screenLockCallback(false, false)
}
