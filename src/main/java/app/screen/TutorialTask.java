/*
 * Case 0 leaves the level-skip flow for the tutorial. It loads the tutorial level asynchronously,
 * refreshes the level list and main menu with reloadPending set, awaits the level and logs
 * "GoTutorial" against the level it was given. The two ad cases each make a single call on the
 * stored network or controller.
 */
package app.screen;

import android.app.Activity;

import app.gamelevel.BaseGameLevel;
import app.level.Level;
import ads.mediation.AdsController;
import ads.adapters.BaseAdNetwork;
import kotlinx.coroutines.Deferred;
import app.menu.MainMenu;

/**
 * kind picks the action: 0 starts the tutorial, 1 shows the Alt2 reward and 2 shows a network's
 * rewarded ad.
 */
public final class TutorialTask implements Runnable {
    /**
     * Only constructors set this, to 0, 1 or 2, so the switch needs no default branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public TutorialTask(ScreenRender other, Level level) {
        this.kind = 0;
        this.first = other;
        this.second = level;
    }

    public TutorialTask(AdsController other, Activity activity) {
        this.kind = 1;
        this.first = other;
        this.second = activity;
    }

    public TutorialTask(BaseAdNetwork other, Activity activity) {
        this.kind = 2;
        this.first = other;
        this.second = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ScreenRender this_ = (ScreenRender) this.first;
                Level level = (Level) this.second;
                // This always loads Level.TUTORIAL; the level passed in is only used for the log
                // entry below.
                Deferred<BaseGameLevel> showcase = this_.gameLevelScreen.setupGameLevelAsync(Level.TUTORIAL, this_.typeface, this_.numericType);
                this_.levelScreen.refresh();
                MainMenu mainMenu = this_.mainMenu;
                mainMenu.reloadPending = true;
                mainMenu.refresh();
                this_.awaitGameLevel(true, showcase, null);
                this_.logGameTutorialSkip(level, null, "GoTutorial");
                return;
            case 1:
                AdsController adsController = (AdsController) this.first;
                Activity activity = (Activity) this.second;
                // RewardAdTask kind 2 stores this as alt1ToAlt2RewardTask, the final Alt2 step of
                // the life reward chain.
                adsController.alt2Adn.beginLifeRewardShow(activity);
                return;
            case 2:
                BaseAdNetwork baseAdNetwork = (BaseAdNetwork) this.first;
                Activity activity2 = (Activity) this.second;
                baseAdNetwork.showJewelReward(activity2);
                return;
        }
    }
}
