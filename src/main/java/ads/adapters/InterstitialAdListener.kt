/*
 * Receives maio SDK callbacks for one interstitial zone (adUnit) and mostly turns them into log
 * lines, printing o or x for whether the reporting zoneId matches adUnit.zoneId. Only onClosedAd
 * and onFinishedAd change state. Closing reports the impression end and marks MaioPlayable valid,
 * and finishing counts the play in zoneManager.
 */
package ads.adapters

import android.app.Activity
import ads.mediation.MaioPlayable
import ads.mediation.MaioZone
import jp.maio.sdk.android.FailNotificationReason
import jp.maio.sdk.android.MaioAds
import jp.maio.sdk.android.MaioAdsListener

class InterstitialAdListener(
    private val maio: MaioAdapter,
    private val adUnit: MaioZone,
    private val activity: Activity
) : MaioAdsListener() {
    override fun onInitialized() {
        maio.logInfo("interstitial SDK準備完了 SDK Version ${MaioAds.getSdkVersion()}")
    }

    override fun onChangedCanShow(zoneId: String, newValue: Boolean) {
        // This only logs when the tracked zone becomes showable; the latch named in the message is
        // counted down by InterstitialLoadWaiter, not here.
        if (adUnit.zoneId == zoneId && newValue) {
            maio.logInfo("interstitial onChangedCanShow. while-thread will countdown countDownLatch: $zoneId")
        }
        val zone = maio.zoneManager.findZone(zoneId)
        // Zones that findZone does not know are logged with "-" as their type.
        val type = zone?.adType?.code ?: "-"
        val newLine = "onChangedCanShow(IS) [$zoneId] skippable: $type canShow: ${if (newValue) "o" else "x"}"
        maio.logInfo(newLine)
    }

    override fun onOpenAd(zoneId: String) {
        val same = adUnit.zoneId == zoneId
        maio.logInfo("interstitial 広告が表示されました same: ${if (same) "o" else "x"} zone: ${adUnit.zoneId} -> $zoneId")
    }

    override fun onStartedAd(zoneId: String) {
        val same = adUnit.zoneId == zoneId
        maio.logInfo("interstitial 広告の再生が開始されました same: ${if (same) "o" else "x"} zone: ${adUnit.zoneId} -> $zoneId")
    }

    override fun onClickedAd(zoneId: String) {
        maio.logInfo("interstitial 広告クリックされました $zoneId")
    }

    override fun onClosedAd(zoneId: String) {
        // Reported under maio.networkName with CompleteLevel, whether or not zoneId matches
        // adUnit.
        maio.reportImpressionEnd(maio.networkName, BaseAdNetwork.EntryPoint.CompleteLevel)
        val same = adUnit.zoneId == zoneId
        maio.logInfo("interstitial 広告が閉じられました same: ${if (same) "o" else "x"} zone: ${adUnit.zoneId} -> $zoneId")
        // Marks maio playable again after any close, the counterpart of markInvalid on a load
        // timeout in InterstitialLoadWaiter.
        MaioPlayable.getInstance(activity, maio.config).markValid(activity)
    }

    override fun onFailed(reason: FailNotificationReason?, zoneId: String) {
        val same = adUnit.zoneId == zoneId
        maio.logWarn("interstitial onFailed() reason:[$reason] same: ${if (same) "o" else "x"} zone: ${adUnit.zoneId} -> $zoneId")
    }

    override fun onFinishedAd(playtime: Int, skipped: Boolean, duration: Int, zoneId: String) {
        val zone = maio.zoneManager.findZone(zoneId)
        val hit = zone != null
        // isReward is true whenever zoneManager knows zoneId, and the ad type falls back to
        // adUnit's when it does not. A play counts as completed only when not skipped. The count
        // runs before the skipped branch, so skipped plays are counted too.
        maio.zoneManager.countUp3(
            isReward = hit,
            adType = zone?.adType ?: adUnit.adType,
            isCompleted = !skipped
        )
        val type = zone?.adType?.code ?: "-"
        if (skipped) {
            val newLine = "interstitial Skipped. "
            maio.logInfo(newLine)
        } else {
            val same = adUnit.zoneId == zoneId
            // On a matching zone the whole adUnit is printed; on a mismatch both type codes and
            // both zone ids are shown, with "-" for an unknown zone.
            val newLine = "interstitial Complete. " + if (same) {
                "same: o ${adUnit}"
            } else {
                "same: x skippable: ${adUnit.adType.code} -> ${type} zone: ${adUnit.zoneId} -> $zoneId"
            }
            maio.logInfo(newLine)
        }
    }
}
