/*
 * Waits seven seconds, runs the pending cleared-dialog task once or reports a fatal error if none
 * is set, then clears it and unlocks the screen.
 */
package app.screen

import com.talderix.MyFatalException
import com.talderix.firebase.AppLogger
import kotlinx.coroutines.delay

suspend fun ScreenRender.showInterstitialTask() {

    logInfo("wait for launching ads activity.")
    delay(7000L)
    logInfo("trigger to show cleared dialog.")
    dialogScreen.run {
        val task = _showClearedDialogTask
        task?.run()
        if(task == null) {
            val ex = MyFatalException("showClearedDialogAfterInterstitialAds() _showClearedDialogTask is null!!")
            AppLogger.reportFatal(ex)
        }
        // Clearing it keeps a later call from showing the dialog twice.
        _showClearedDialogTask = null
    }

    delay(10)
    setScreenLock(false, false, null)
}
