/*
 * Wraps three single-call actions as one Runnable: asking ScreenRender for consent info and
 * handing it a follow-up task, opening a game level through a DialogScreen, and starting the Alt2
 * network's jewel reward show.
 */
package app.screen;

import android.app.Activity;

import app.dialog.DialogScreen;
import app.gamelevel.BaseGameLevel;
import ads.mediation.AdsController;

/**
 * One Runnable for three unrelated actions. Only the constructor sets kind, and kind decides how
 * run casts first and second. Each constructor fixes the pair of types that its case expects.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Only 0, 1 and 2 are ever set, so run needs no default branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public ActionRunnable(ScreenRender other2, Runnable task) {
        this.kind = 0;
        this.first = other2;
        this.second = task;
    }

    public ActionRunnable(DialogScreen other2, BaseGameLevel clearedGameLevel) {
        this.kind = 1;
        this.first = other2;
        this.second = clearedGameLevel;
    }

    public ActionRunnable(AdsController other2, Activity activity) {
        this.kind = 2;
        this.first = other2;
        this.second = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ScreenRender screenRender = (ScreenRender) this.first;
                Runnable runnable = (Runnable) this.second;
                // The follow-up task is passed on as given, with false as the second argument.
                screenRender.requestConsentInfo(runnable, false);
                return;
            case 1:
                DialogScreen dialogScreen = (DialogScreen) this.first;
                BaseGameLevel baseGameLevel = (BaseGameLevel) this.second;
                // Always opens the level with the flag set to true.
                dialogScreen.showGameLevel(baseGameLevel, true);
                return;
            case 2:
                AdsController adsController = (AdsController) this.first;
                Activity activity = (Activity) this.second;
                // RewardAdTask kind 0 stores this case as alt1ToAlt2RewardTask, so it is the Alt2
                // step that follows Prime and Alt1 in the jewel reward chain.
                adsController.alt2Adn.beginJewelRewardShow(activity);
                return;
        }
    }
}
