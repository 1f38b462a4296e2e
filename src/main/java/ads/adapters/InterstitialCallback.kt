/*
 * Relays AdMob full-screen interstitial events for one tracker key and unit id back to the owning
 * AbstractAdMob. Dismissal clears adMob.interstitialAd and reports the impression end, and an
 * impression bumps CompletedLogTracker. A failed show is forwarded as a completion that carries an
 * error reason.
 */
package ads.adapters

import android.app.Activity
import ads.mediation.CompletedLogTracker
import ads.mediation.RewardType
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * AdMob用コールバック
 *
 * @param adMob トラッカー通知先
 * @param trackerItemKey トラッカーID通知用
 * @param unitId 広告ユニットID
 * @param activity 広告展開アクティビティ
 */
class InterstitialCallback(
    private val adMob: AbstractAdMob,
    private val trackerItemKey: String,
    private val unitId: String?,
    private val activity: Activity
) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        // Drops the reference to the shown ad before reporting, since an AdMob full-screen ad
        // object is shown only once.
        adMob.interstitialAd = null
        adMob.logInfo("Interstitial onAdDismissedFullScreenContent($trackerItemKey/$unitId)")
        // The end is reported under trackerItemKey rather than a network name.
        adMob.reportImpressionEnd(trackerItemKey, BaseAdNetwork.EntryPoint.CompleteLevel)
    }

    /** 広告開始に失敗したとき */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        adMob.logAdError("Interstitial onAdFailedToShowFullScreenContent($trackerItemKey/$unitId)", adError)
        val reason = adMob.describeShowError(adError)
        // A failed show also ends the interstitial through onInterstitialCompleted, carrying the
        // error description and the placement.
        adMob.onInterstitialCompleted(trackerItemKey, unitId, reason, adMob.getPlacementId())
    }

    override fun onAdImpression() {
        adMob.logInfo("Interstitial onAdImpression($trackerItemKey/$unitId)")
        // Each impression counts one non-skippable completion for this activity, independent of
        // whether the ad is later dismissed.
        CompletedLogTracker.getInstance(activity).countUp(RewardType.REWARD_NOT_SKIPPABLE, true)
    }

    override fun onAdShowedFullScreenContent() {
        adMob.logInfo("Interstitial onAdShowedFullScreenContent($trackerItemKey/$unitId)")
    }
}
