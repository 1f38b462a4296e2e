package app.screen

import app.dialog.DialogResult
import com.talderix.MyFatalException
import com.talderix.easysudokupro.core.App
import com.talderix.firebase.AppLogger
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentStatus

class ConsentListener(
    private val owner: ScreenRender,
    private val onClosed: Runnable
) : ConsentFormListener() {

    override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {

        owner.logInfo("onConsentFormClosed consentStatus:$consentStatus")

        // Consent is saved for every status before branching.
        App.instance.adsController.saveConsent(
            context = owner.activity2, value =  true, status = consentStatus
        )

        when (consentStatus) {
            ConsentStatus.PERSONALIZED, ConsentStatus.NON_PERSONALIZED -> onClosed.run()

            // UNKNOWN must still unlock the screen, or the user stays blocked; it is reported
            // rather than thrown.
            ConsentStatus.UNKNOWN -> {
                owner.screenLockCallback(false, false)
                val ex = MyFatalException("This must Not be called. onConsentFormClosed($consentStatus)")
                AppLogger.helper.reportSolo(ex)
            }
            else -> {} // ignore other status
        }
    }

    override fun onConsentFormError(errorDescription: String?) {
        owner.logError("onConsentFormError :$errorDescription")

        owner.gameScreenHost.showResult(DialogResult.Status.ADS_SERVER_ERROR_TRY_LATER, errorDescription)

        // The screen is unlocked after the error so the user is not left locked.
        owner.screenLockCallback(false, false)
    }

    override fun c() {

        // Nothing is done once the activity is finishing.
        if(owner.activity2.isFinishing) return

        val form = owner.consentForm
        // A missing form is reported, not thrown, and the call ends.
        if(form == null) {
            val ex = NullPointerException("ConsentForm is null")
            AppLogger.helper.reportSolo(ex)
            return
        }

        form.i()
    }
}
