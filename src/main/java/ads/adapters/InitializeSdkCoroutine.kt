/*
 * Sets up and starts the Chartboost SDK. It maps GDPR applicability and consent status to a
 * data-use consent and registers that consent. It then starts the SDK with the adapter's
 * credentials, turns off automatic ad caching, and logs the elapsed time and the SDK version.
 */
package ads.adapters

import android.app.Activity
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Privacy.model.GDPR
import com.google.ads.consent.ConsentStatus
import app.screen.TimeUtil

fun initializeSdkCoroutine(activity: Activity, gdprApplies: Boolean, consentStatus: ConsentStatus, network: ChartboostAdapter) {
    val start1 = System.nanoTime()

    val mContext = activity.applicationContext

    // Only personalized consent allows behavioral ads when GDPR applies
    val gdpr = if (gdprApplies) {
        when (consentStatus) {
            ConsentStatus.PERSONALIZED -> GDPR.GDPR_CONSENT.BEHAVIORAL
            ConsentStatus.NON_PERSONALIZED -> GDPR.GDPR_CONSENT.NON_BEHAVIORAL
            ConsentStatus.UNKNOWN -> GDPR.GDPR_CONSENT.NON_BEHAVIORAL
        }
    } else {
        // Outside GDPR, behavioral consent is granted whatever the consent status.
        GDPR.GDPR_CONSENT.BEHAVIORAL
    }

    // The consent is registered before startWithAppId is called.
    Chartboost.addDataUseConsent(mContext, GDPR(gdpr))

    val credentials = network.config.credentials
    Chartboost.startWithAppId(mContext, credentials.appId, credentials.appSignature)

    // With this off, the SDK does not cache ads on its own.
    Chartboost.setAutoCacheAds(false)

    val chartboostSdkVersion = Chartboost.getSDKVersion()

    // The 1000000 divisor turns the nanoTime difference into the milliseconds the message shows.
    network.logInfo("initializeSDK() END:" + TimeUtil.elapsedSince(start1, 1000000L) + "ms sdkVer:" + chartboostSdkVersion + " " + Thread.currentThread().toString())
}
