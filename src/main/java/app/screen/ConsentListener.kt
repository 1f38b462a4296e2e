/*
 * Handles the outcome of an ad-consent form for a ScreenRender: a personalized or non-personalized
 * choice continues through onClosed, an error shows a server-error dialog and unlocks the screen,
 * and an unknown status unlocks and reports. Every close first passes the status to the app's ads
 * controller.
 */
package app.screen

import app.dialog.MessageDialog
import com.talderix.MyFatalException
import com.talderix.easysudokupro.core.App
import com.talderix.firebase.AppLogger
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentStatus

class ConsentListener(
    private val owner: ScreenRender,
    private val onClosed: Runnable
) : ConsentFormListener() {

    override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {

        owner.logInfo("onConsentFormClosed consentStatus:$consentStatus")

        App.instance.adsController.onConsentUpdated(owner.activity, true, consentStatus)

        when (consentStatus) {
            // Only these two statuses run onClosed; every other outcome never reaches it.
            ConsentStatus.PERSONALIZED, ConsentStatus.NON_PERSONALIZED -> onClosed.run()

            ConsentStatus.UNKNOWN -> {
                owner.setScreenLock(false, false, null)
                val ex = MyFatalException("This must Not be called. onConsentFormClosed($consentStatus)")
                AppLogger.reportSolo(ex)
            }
            else -> {} // ignore other status
        }
    }

    override fun onConsentFormError(errorDescription: String?) {
        owner.logError("onConsentFormError :$errorDescription")

        owner.dialogScreen.showMessageDialog(MessageDialog.Contents.SERVER_ERROR, errorDescription)

        owner.setScreenLock(false, false, null)
    }

    override fun onConsentFormLoaded() {

        // A finishing activity can no longer host the form, so a late load is ignored.
        if(owner.activity.isFinishing) return

        val form = owner.consentForm
        if(form == null) {
            val ex = NullPointerException("ConsentForm is null")
            AppLogger.reportSolo(ex)
            return
        }

        form.show()
    }
}
