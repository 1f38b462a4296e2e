/*
 * Runs one of three ScreenRender follow-ups chosen by kind. Kinds 0 and 1 release the reflecting
 * screen lock and log how long the LevelScreen or GameLevelScreen update took. Any other kind
 * shows the interstitial named by AdsController.currentInterstitial through the matching network.
 * It then clears the controller's two fallback tasks and sends an ADS_InterstitialAwait event with
 * the order, the network name and a wait label.
 */
package app.screen;

import android.app.Activity;

import com.talderix.easysudokupro.core.App;

import ads.mediation.AdEventType;
import ads.mediation.AdsController;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AdShowTask implements Runnable {
    public final int kind;
    public final ScreenRender screen;
    /**
     * For kinds 0 and 1 this is a System.nanoTime() reading. RewardAdTask creates kind 2 with the
     * latch wait already in milliseconds, and that value only feeds getRangeLabel.
     */
    public final long startTime;

    public AdShowTask(ScreenRender other, long startTime2, int kind) {
        this.kind = kind;
        this.screen = other;
        this.startTime = startTime2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ScreenRender this_ = this.screen;
                long j = this.startTime;
                this_.setReflectingScreenLock(false);
                // Elapsed ms is (now - start) / 1,000,000, so a start 250,000,000 ns ago logs
                // 250ms.
                this_.logInfo("cloudToLocalReflecting() LevelScreen update END. " + ((System.nanoTime() - j) / 1000000L) + "ms");
                return;
            case 1:
                ScreenRender this_2 = this.screen;
                long j2 = this.startTime;
                this_2.setReflectingScreenLock(false);
                this_2.logInfo("cloudToLocalReflecting() GameLevelScreen update END. " + ((System.nanoTime() - j2) / 1000000L) + "ms");
                return;
            default:
                ScreenRender this_3 = this.screen;
                long j3 = this.startTime;
                AdsController adsController = App.getInstance().getAdsController();
                Activity activity = this_3.getActivity();
                // The controller's lock keeps the read of currentInterstitial, the show call, the
                // clearing of the fallback fields and the event in one step.
                synchronized (adsController) {
                    // The name stays "n/a" if currentInterstitial matches none of the three cases;
                    // nothing is shown, but the fields below are still cleared and the event is
                    // still sent.
                    String str = "n/a";
                    switch (adsController.currentInterstitial) {
                        case "Alt1":
                            str = adsController.alt1Adn.networkName;
                            adsController.logInfo("interstitial show Alt1 [" + str + "]");
                            adsController.alt1Adn.runOnMain(activity);
                            break;
                        case "Alt2":
                            str = adsController.alt2Adn.networkName;
                            adsController.logInfo("interstitial show Alt2 [" + str + "]");
                            adsController.alt2Adn.runOnMain(activity);
                            break;
                        case "Prime":
                            str = adsController.primeAdn.networkName;
                            adsController.logInfo("interstitial show Prime [" + str + "]");
                            adsController.primeAdn.runOnMain(activity);
                            break;
                        default:
                            break;
                    }
                    // Both fallback task fields are cleared after the switch, whichever branch
                    // ran.
                    adsController.primeToAlt1InterstitialTask = null;
                    adsController.alt1ToAlt2InterstitialTask = null;
                    Map<String, String> sessionData = new LinkedHashMap<>();
                    String await = AdEventType.Companion.getRangeLabel(j3);
                    sessionData.put("Order", adsController.currentInterstitial);
                    sessionData.put("NetworkName", str);
                    sessionData.put("Await", await);
                    // This adds a per-order key made from the order name, e.g. "PrimeAwait",
                    // holding the same label as "Await".
                    sessionData.put(adsController.currentInterstitial + "Await", await);
                    AdEventType.ADS_InterstitialAwait.sendEvent(sessionData);
                }
                return;
        }
    }
}
