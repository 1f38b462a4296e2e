package app.screen;

import android.app.Activity;

import ads.mediation.AdsController;

/**
 * The middle of the jewel-reward chain: RewardAdTask stores it as primeToAlt1RewardTask, so the
 * reward shows on the Alt1 network when the Prime network fails.
 */
public final class JewelRewardTask implements Runnable {
    public final AdsController adsController;
    public final Activity activity;

    public JewelRewardTask(AdsController adsController, Activity activity) {
        this.adsController = adsController;
        this.activity = activity;
    }

    @Override
    public final void run() {
        adsController.alt1Adn.beginJewelRewardShow(activity);
    }
}
