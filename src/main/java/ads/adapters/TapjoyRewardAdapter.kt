/*
 * Connects the Tapjoy SDK when the adapter is built and serves jewel and life rewards through
 * Tapjoy placements. Interstitial requests always fail at once with NOT_PREPARED. A reward request
 * checks the connection, builds a placement with a content listener and a video listener, stores
 * it in rewardPlacement and requests content. When content is ready, showReward locks the adapter
 * and shows the stored placement. A finished video grants the incentive and reports any mismatch
 * between the placement name and the incentive. Each request has its own AtomicBoolean, so only
 * the first of no-content, failure or ready produces an outcome.
 */
package ads.adapters

import android.app.Activity
import android.content.Context
import ads.mediation.AdController
import ads.mediation.AdnConfig
import ads.mediation.LogCallback
import app.log.LogLevel
import app.logging.LoggerHolder
import com.talderix.MonetizeException
import com.google.ads.consent.ConsentStatus
import com.tapjoy.TJActionRequest
import com.tapjoy.TJConnectListener
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.TJPlacementVideoListener
import com.tapjoy.TJPrivacyPolicy
import com.tapjoy.Tapjoy
import java.util.Hashtable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class TapjoyRewardAdapter(context: Context, cfg: AdnConfig, adController: AdController, logCallback: LogCallback) : BaseAdNetwork("tapjoy", cfg.handler, adController, logCallback, cfg.saveJewel, cfg.getLife, cfg.maxCount, cfg.testMode) {
    /**
     * Overwritten by every requestReward call and read by showReward, so it always refers to the
     * most recent request.
     */
    private var rewardPlacement: TJPlacement? = null
    override fun initialize(context: Context) {}
    private val config:AdnConfig = cfg

    /**
     * Initializers run in declaration order, so config must stay declared above this block because
     * initSdk reads config.tracker.sdkKey.
     */
    init {
        initSdk(context)
    }

    /**
     * This adapter has no interstitial support, so every show is reported as failed straight away.
     */
    override fun showInterstitial(activity: Activity) {
        logInfo("interstitial onShowInterstitial() is not ready.")
        onInterstitialShowFailed(networkName, null, "NOT_PREPARED", null)
    }

    override fun showJewelReward(activity: Activity){
        requestReward(activity, IncentiveType.JEWEL)
    }
    override fun showLifeReward(activity: Activity) {
        requestReward(activity, IncentiveType.LIFE)
    }

    /**
     * The incentive decides which configured placement name is requested and which entry point is
     * used when the impression is reported.
     */
    private fun requestReward(activity: Activity, incentive: IncentiveType) {
        val placementName = when (incentive) {
            IncentiveType.JEWEL -> config.tracker.jewelPlacement
            IncentiveType.LIFE ->config.tracker.lifePlacement
        }

        // When the SDK is not connected, the connection is started again and this request fails
        // with NOT_INIT; only a later request can benefit from the reconnect.
        if (!Tapjoy.isConnected()) {
            val msg = "reward SDK must finish connecting before requesting content : $placementName"
            logInfo(msg)
            initSdk(activity)
            onRewardFailed(networkName, null, msg, "NOT_INIT")
            return
        }

        // ロードに要した時間の計測
        val startTime = System.nanoTime()
        // ロードと表示は一度のみ
        val requested = AtomicBoolean(false)
        // プレースメントをリクエスト
        val p = Tapjoy.getPlacement(
            placementName,
            object : TJPlacementListener {
                override fun onClick(p: TJPlacement?) {
                    logInfo("reward onClick")
                }

                override fun onContentShow(p: TJPlacement?) {
                    logInfo("reward onContentShow : " + p?.name)
                }

                // The three outcome callbacks are synchronized on the listener and share the
                // requested flag. If onRequestSuccess reports no content first, a later
                // onContentReady will not show anything.
                @Synchronized
                override fun onRequestSuccess(p: TJPlacement?) {
                    // A null placement counts as having no content.
                    val presentation = p?.isContentAvailable ?: false
                    logInfo("reward onRequestSuccess contentAvailable : " + presentation + " / " + p?.name)
                    if (!presentation) {
                        val msg = "reward No content available : " + p?.name
                        logInfo(msg)
                        if (!requested.getAndSet(true)) onRewardFailed(
                            networkName,
                            p?.name,
                            msg,
                            "UNKNOWN"
                        )
                    }
                }

                @Synchronized
                override fun onRequestFailure(p: TJPlacement?, error: TJError?) {
                    val msg = "reward onRequestFailure : " + p?.name + " -- error : " + error?.message
                    logInfo(msg)
                    // When the error or its message is null, the failure code falls back to
                    // "UNKNOWN".
                    if (!requested.getAndSet(true)) onRewardFailed(
                        networkName,
                        p?.name,
                        msg,
                        error?.message ?: "UNKNOWN"
                    )
                }

                // 表示可能通知
                @Synchronized
                override fun onContentReady(p: TJPlacement?) {
                    val nowTime = System.nanoTime()
                    // Nanoseconds are divided down to milliseconds; for example, 2500000000 ns
                    // gives 2500 ms.
                    val duration = (nowTime - startTime) / 1000000
                    logInfo("reward onContentReady : " + p?.name + " dur: " + duration.toString() + "ms -> onShowReward")
                    computeShowTimes(nowTime)
                    // A bare this would be the listener, so this@TapjoyRewardAdapter passes the
                    // adapter that showReward locks and reads.
                    if (!requested.getAndSet(true)) showReward(this@TapjoyRewardAdapter, incentive)
                }

                override fun onContentDismiss(p: TJPlacement?) {
                    logInfo("reward onContentDismiss : " + p?.name)
                    // The incentive captured at request time selects the entry point, not the
                    // placement name.
                    val ep = when (incentive) {
                        IncentiveType.JEWEL -> EntryPoint.Jewel
                        IncentiveType.LIFE -> EntryPoint.Life
                    }
                    reportImpressionEnd(networkName, ep)
                }

                override fun onPurchaseRequest(p: TJPlacement?, request: TJActionRequest?, productId: String) {
                    logInfo("reward onPurchaseRequest")
                }

                override fun onRewardRequest(p: TJPlacement?, request: TJActionRequest?, itemId: String?, quantity: Int) {
                    logInfo("reward onRewardRequest")
                }
            })

        p.setVideoListener(object : TJPlacementVideoListener {
            override fun onVideoStart(p: TJPlacement?) {
                logInfo("reward onVideoStart : " + p?.name)
            }

            override fun onVideoError(p: TJPlacement?, msg: String?) {
                val errMsg = "reward onVideoError : " + p?.name + " " + msg
                logInfo(errMsg)
                // This failure is reported directly and does not go through the requested flag.
                onRewardFailed(networkName, p?.name, errMsg, "UNKNOWN")
            }

            override fun onVideoComplete(p: TJPlacement?) {
                logInfo("reward onVideoComplete : " + p?.name)
                // The incentive is granted before the name check, so a mismatch is only reported
                // and does not stop the grant.
                grantIncentive(activity, incentive)
                // The jewel name is checked first, so if both configured names are the same, the
                // result is "JEWEL". For example, a LIFE request whose placement is named like
                // jewelPlacement gives "JEWEL", which differs from "LIFE", so an exception is
                // reported.
                val itIsJewel = when (p?.name) {
                    config.tracker.jewelPlacement -> "JEWEL"
                    config.tracker.lifePlacement -> "LIFE"
                    else -> null
                }
                if (incentive.name != itIsJewel) {
                    val e = MonetizeException(networkName + " reward does NOT match [" + incentive.toString() + "] : [" + itIsJewel + "]")
                    LoggerHolder.logger?.report(e)
                }
            }
        })
        logInfo("reward request content : $placementName")
        // The placement is stored before requestContent, so showReward finds it once
        // onContentReady fires.
        rewardPlacement = p
        p.requestContent()
    }

    private fun initSdk(context: Context) {
        val connectFlags = Hashtable<String, Any>()
        // When strictThreading is set, Tapjoy debug output and the SDK logging option are both
        // switched on.
        if (strictThreading) {
            Tapjoy.setDebugEnabled(true)
            connectFlags["TJC_OPTION_ENABLE_LOGGING"] = "true"
        }

        // The application context is passed so the SDK does not keep the Activity from
        // requestReward. The connect callbacks only log, and readiness is checked later with
        // Tapjoy.isConnected.
        Tapjoy.connect(
            context.applicationContext,
            config.tracker.sdkKey,
            connectFlags,
            object : TJConnectListener {
                override fun onConnectSuccess() {
                    logInfo("onConnectSuccess")
                }

                override fun onConnectFailure() {
                    logInfo("onConnectFailure")
                }
            })
    }

    override fun loadWithConsent(context: Activity, subjectToGdpr: Boolean, consentStatus: ConsentStatus) {
        // Only PERSONALIZED maps to "1"; every other status, including unknown, maps to "0". The
        // below-consent-age flag is always false.
        val consent = if (consentStatus === ConsentStatus.PERSONALIZED) "1" else "0"
        val tjPrivacyPolicy: TJPrivacyPolicy = Tapjoy.getPrivacyPolicy()
        tjPrivacyPolicy.setSubjectToGDPR(subjectToGdpr)
        tjPrivacyPolicy.setUserConsent(consent)
        tjPrivacyPolicy.setBelowConsentAge(false)
    }

    override fun loadInterstitialAd(activity: Activity, latch: CountDownLatch) {
        // Nothing is loaded; the failure is reported immediately.
        onInterstitialFailed(networkName, null, "NOT_PREPARED")
    }

    fun logInfo(s: String) {
        LoggerHolder.logger?.log(LogLevel.INFO, "Tapjoy", s)
    }

    companion object {
        /**
         * The checks run under the adapter lock in this order: loadingFlag, then a stored
         * placement, then content readiness. Each failed check reports its own code:
         * ACTIVITY_BACKGROUND, INSTANCE_IS_NULL or NOT_PREPARED.
         */
        private fun showReward(adapter: TapjoyRewardAdapter, incentive: IncentiveType) {
            synchronized(adapter) {
                if (adapter.loadingFlag.get()) {
                    // アクティビティが前面の場合のみ表示要求
                    val placement = adapter.rewardPlacement
                    if (placement != null) {
                        if (placement.isContentReady) {
                            val ep = when (incentive) {
                                IncentiveType.JEWEL -> EntryPoint.Jewel
                                IncentiveType.LIFE -> EntryPoint.Life
                            }
                            adapter.logInfo("reward show")
                            // The show is reported before showContent is called, using the name of
                            // the placement being shown.
                            adapter.reportShown(adapter.networkName, ep, placement.name)
                            placement.showContent()
                        } else {
                            val msg = "reward onShowReward not ready."
                            adapter.logInfo(msg)
                            adapter.onRewardFailed(adapter.networkName, placement.name, msg, "NOT_PREPARED")
                        }
                    } else {
                        val msg = "reward onShowReward rewardPlacement is null."
                        adapter.logInfo(msg)
                        adapter.onRewardFailed(adapter.networkName, null, msg, "INSTANCE_IS_NULL")
                    }
                } else {
                    val msg = "reward onShowReward activity is background."
                    adapter.logInfo(msg)
                    adapter.onRewardFailed(adapter.networkName, null, msg, "ACTIVITY_BACKGROUND")
                }
            }
        }
    }
}
