/*
 * Holds four actions chosen by the constructor: skipping the tutorial by loading the chosen level,
 * moving a dialog from a cleared level to its next level, starting the Alt1 network's life reward
 * show, and resuming an ad network with an activity.
 */
package app.screen;

import android.app.Activity;

import app.dialog.DialogScreen;
import app.gamelevel.BaseGameLevel;
import app.level.Level;
import ads.mediation.AdsController;
import ads.adapters.BaseAdNetwork;
import kotlinx.coroutines.Deferred;
import app.menu.MainMenu;

public final class SkipLevelTask implements Runnable {
    /**
     * 0 to 3, with 3 reached through default; first and second are cast back by case.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public SkipLevelTask(ScreenRender other, Level level) {
        this.kind = 0;
        this.first = other;
        this.second = level;
    }

    public SkipLevelTask(BaseGameLevel baseGameLevel, DialogScreen other) {
        this.kind = 1;
        this.first = baseGameLevel;
        this.second = other;
    }

    public SkipLevelTask(AdsController adsController, Activity activity) {
        this.kind = 2;
        this.first = adsController;
        this.second = activity;
    }

    public SkipLevelTask(BaseAdNetwork other, Activity activity) {
        this.kind = 3;
        this.first = other;
        this.second = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ScreenRender this_ = (ScreenRender) this.first;
                Level level = (Level) this.second;
                // The level starts loading as a Deferred. The level list and main menu are
                // refreshed while it loads, with reloadPending set before refresh, and then the
                // Deferred is awaited.
                Deferred<BaseGameLevel> showcase = this_.gameLevelScreen.setupGameLevelAsync(level, this_.typeface, this_.numericType);
                this_.levelScreen.refresh();
                MainMenu mainMenu = this_.mainMenu;
                mainMenu.reloadPending = true;
                mainMenu.refresh();
                this_.awaitGameLevel(true, showcase, null);
                // This logs "Skip" when the guide dialog will show again, otherwise
                // "Skip_NotAskNext".
                this_.logGameTutorialSkip(level, null, this_.dialogScreen.guideDialog.getShowAgain() ? "Skip" : "Skip_NotAskNext");
                return;
            case 1:
                BaseGameLevel clearedGameLevel = (BaseGameLevel) this.first;
                DialogScreen this$0 = (DialogScreen) this.second;
                BaseGameLevel baseGameLevel = clearedGameLevel.getNextLevel();
                // With no next level, the dialog listener gets event 3 and the busy flag is
                // cleared instead of a level being shown.
                if (baseGameLevel != null) {
                    this$0.showGameLevel(baseGameLevel, true);
                    return;
                } else {
                    this$0.notifyDialogListener(3);
                    this$0.setBusy(false);
                    return;
                }
            case 2:
                AdsController adsController = (AdsController) this.first;
                Activity activity = (Activity) this.second;
                // RewardAdTask kind 2 stores this as primeToAlt1RewardTask, the Alt1 step of the
                // life reward chain.
                adsController.alt1Adn.beginLifeRewardShow(activity);
                return;
            default:
                BaseAdNetwork baseAdNetwork2 = (BaseAdNetwork) this.first;
                Activity activity2 = (Activity) this.second;
                baseAdNetwork2.onResume(activity2);
                return;
        }
    }
}
