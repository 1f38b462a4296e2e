/*
 * Runs one of four ScreenRender actions by kind. Kinds 0 and 2 stop the active network and store
 * the Alt1 and Alt2 fallback tasks on AdsController under its lock, then start a Prime jewel or
 * life reward show. Kind 1 waits for the interstitial load latch and either hands an AdShowTask to
 * runWhenConsentKnown or gives up. It then always launches showInterstitialTask on the Default
 * dispatcher. Any other kind unlocks the screen after a consent-info update.
 */
package app.screen;

import android.app.Activity;

import com.talderix.MyException;
import com.talderix.easysudokupro.core.App;
import com.talderix.firebase.AppLogger;

import app.log.LogLevel;

import ads.mediation.AdsController;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class RewardAdTask implements Runnable {
    public final int kind;
    public final ScreenRender screen;

    public RewardAdTask(ScreenRender other, int kind) {
        this.kind = kind;
        this.screen = other;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ScreenRender this_ = this.screen;
                AdsController adsController = App.getInstance().getAdsController();
                Activity activity = this_.getActivity();
                // Both fallbacks are stored before primeAdn starts, under the same lock.
                // alt1ToAlt2RewardTask is ActionRunnable kind 2, which starts Alt2's jewel reward
                // show.
                synchronized (adsController) {
                    adsController.stopAdNetwork(adsController.activeAdn);
                    adsController.logInfo("reward onClick jewel " + adsController.primeAdn.networkName);
                    adsController.currentReward = "Prime";
                    adsController.primeToAlt1RewardTask = new JewelRewardTask(adsController, activity);
                    adsController.alt1ToAlt2RewardTask = new ActionRunnable(adsController, activity);
                    adsController.primeAdn.beginJewelRewardShow(activity);
                }
                return;
            case 1:
                ScreenRender this_2 = this.screen;
                // Waits up to 30s for the interstitial to load, then shows it or reports the time out.
                try {
                    try {
                        CountDownLatch countDownLatch = this_2.interstitialLatch;
                        if (countDownLatch != null) {
                            long nanoTime = System.nanoTime();
                            boolean await = countDownLatch.await(30L, TimeUnit.SECONDS);
                            long nanoTime2 = System.nanoTime();
                            // The wait in ms; a 1,500,000,000 ns wait gives 1500, which AdShowTask
                            // receives as its startTime value.
                            long j = (nanoTime2 - nanoTime) / 1000000L;
                            AppLogger.LogHelper logHelper = AppLogger.LogHelper;
                            StringBuilder sb = new StringBuilder();
                            sb.append(" ##  showAdsInterstitialTask(" + await + ") ");
                            sb.append("[AWAIT:" + j + "ms] ");
                            Thread currentThread = Thread.currentThread();
                            sb.append(currentThread.toString());
                            logHelper.log2(LogLevel.DEBUG, "ScreenRender", sb.toString());
                            // The latch is dropped whether or not it counted down, so a later run
                            // without a new latch takes the null branch and reports.
                            this_2.interstitialLatch = null;
                            AdShowTask adShowTask = new AdShowTask(this_2, j, 2);
                            if (await) {
                                // Load-to-show time is measured from interstitialStartNanos, which
                                // is set on the screen before this task runs.
                                logHelper.log2(LogLevel.DEBUG, "ScreenRender", " ##  ADS (load ~ show) [dur:" + ((nanoTime2 - this_2.interstitialStartNanos) / 1000000L) + "ms]");
                                this_2.runWhenConsentKnown(adShowTask);
                            } else {
                                // On time out, the reference time is reset to 0 and the controller
                                // is told the wait was 30 seconds.
                                App.getInstance().setReferenceTimeMillis(0L);
                                App.getInstance().getAdsController().giveUpShowing(30L);
                            }
                        } else {
                            AppLogger.LogHelper.reportSolo(new MyException("showAdsInterstitial _adsInterstitialCdl is null"));
                        }
                    } catch (InterruptedException e) {
                        AppLogger.LogHelper.reportSolo(e);
                    }
                } catch (Throwable th) {
                    // This copies the launch on the normal path so showInterstitialTask starts
                    // however the block ends, even when an Error escapes.
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> ShowInterstitialTaskKt.showInterstitialTask(this_2, cont));
                    throw th;
                }
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> ShowInterstitialTaskKt.showInterstitialTask(this_2, cont));
                return;
            case 2:
                ScreenRender this_3 = this.screen;
                AdsController adsController3 = App.getInstance().getAdsController();
                Activity activity2 = this_3.getActivity();
                synchronized (adsController3) {
                    adsController3.stopAdNetwork(adsController3.activeAdn);
                    adsController3.logInfo("reward onClick life " + adsController3.primeAdn.networkName);
                    adsController3.currentReward = "Prime";
                    // Life-reward form of kind 0: the Alt1 fallback is SkipLevelTask kind 2 and
                    // the Alt2 fallback is TutorialTask kind 1, each starting that network's life
                    // reward show.
                    adsController3.primeToAlt1RewardTask = new SkipLevelTask(adsController3, activity2);
                    adsController3.alt1ToAlt2RewardTask = new TutorialTask(adsController3, activity2);
                    adsController3.primeAdn.beginLifeRewardShow(activity2);
                }
                return;
            default:
                // Any kind other than 0 to 2 lands here and does the same unlock as BackgroundTask
                // kind 0, on this screen directly.
                ScreenRender this_4 = this.screen;
                this_4.logInfo("requestConsentInfoUpdate screen unlock");
                this_4.setScreenLock(false, false, null);
                return;
        }
    }
}
