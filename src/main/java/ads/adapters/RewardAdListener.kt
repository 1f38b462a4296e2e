/*
 * Handles maio SDK callbacks for one rewarded zone. When a play is not skipped, onFinishedAd sets
 * the shared rewardedAd flag and grants the incentive. onClosedAd then reads that flag to report
 * either an impression end under the matching entry point or a user skip, and marks MaioPlayable
 * valid. The other callbacks only log, with o or x marking whether the callback's zoneId matches
 * adUnit.
 */
package ads.adapters

import android.app.Activity
import ads.mediation.MaioPlayable
import ads.mediation.MaioZone
import java.util.concurrent.atomic.AtomicBoolean
import jp.maio.sdk.android.FailNotificationReason
import jp.maio.sdk.android.MaioAds
import jp.maio.sdk.android.MaioAdsListener

class RewardAdListener(
    private val maio: MaioAdapter,
    private val adUnit: MaioZone,
    private val rewardedAd: AtomicBoolean,
    private val rewardType: BaseAdNetwork.IncentiveType,
    private val activity: Activity
) : MaioAdsListener() {
    override fun onInitialized() {
        maio.logInfo("reward SDK準備完了 SDK Version ${MaioAds.getSdkVersion()}")
    }

    override fun onChangedCanShow(zoneId: String, newValue: Boolean) {
        val zone = maio.zoneManager.findZone(zoneId)
        val type = zone?.adType?.code ?: "-"
        val newLine = "onChangedCanShow(RW) [$zoneId] skippable: $type canShow: ${if (newValue) "o" else "x"}"
        maio.logInfo(newLine)
    }

    override fun onOpenAd(zoneId: String) {
        val same = adUnit.zoneId == zoneId
        maio.logInfo("reward 広告が表示されました same: ${if (same) "o" else "x"} zone: ${adUnit.zoneId} -> $zoneId")
    }

    override fun onStartedAd(zoneId: String) {
        val same = adUnit.zoneId == zoneId
        maio.logInfo("reward 広告の再生が開始されました same: ${if (same) "o" else "x"} zone: ${adUnit.zoneId} -> $zoneId")
    }

    override fun onClickedAd(zoneId: String) {
        maio.logInfo("reward 広告クリックされました $zoneId")
    }

    override fun onClosedAd(zoneId: String) {
        // This relies on onFinishedAd arriving before onClosedAd. The flag is the AtomicBoolean
        // passed in, so its starting value is set by the caller.
        if (rewardedAd.get()) {
            // Because the when is used as an expression, it must cover every IncentiveType, so a
            // new type will not compile until it is mapped here.
            val entryPoint = when (rewardType) {
                BaseAdNetwork.IncentiveType.JEWEL -> BaseAdNetwork.EntryPoint.Jewel
                BaseAdNetwork.IncentiveType.LIFE -> BaseAdNetwork.EntryPoint.Life
            }
            maio.reportImpressionEnd(maio.networkName, entryPoint)
        } else {
            // The skip is reported with the callback's zoneId, not adUnit's.
            maio.reportUserSkip(activity, maio.networkName, zoneId)
        }
        val same = adUnit.zoneId == zoneId
        maio.logInfo("reward 広告が閉じられました same: ${if (same) "o" else "x"} zone: ${adUnit.zoneId} -> $zoneId")
        MaioPlayable.getInstance(activity, maio.config).markValid(activity)
    }

    override fun onFailed(reason: FailNotificationReason?, zoneId: String) {
        val same = adUnit.zoneId == zoneId
        maio.logWarn("reward onFailed() reason:[$reason] incentive: $rewardType same: ${if (same) "o" else "x"} zone: ${adUnit.zoneId} -> $zoneId")
    }

    override fun onFinishedAd(playtime: Int, skipped: Boolean, duration: Int, zoneId: String) {
        val same = adUnit.zoneId == zoneId
        maio.logInfo("reward 広告の再生が終了しました skipped: $skipped same: ${if (same) "o" else "x"} zone: ${adUnit.zoneId} -> $zoneId")
        // The grant happens whether or not zoneId matches adUnit. Skipped plays grant nothing and
        // leave the flag as it was.
        if (!skipped) {
            rewardedAd.set(true)
            maio.grantIncentive(activity, rewardType)
        }
    }
}
