/*
 * Bundles three unrelated deferred calls under one Runnable, chosen by the constructor. They are:
 * showing the reached-level-end message labelled with a cleared level, writing file content as
 * cloud data under the manager's sync key, and loading an interstitial ad that is handed a
 * CountDownLatch.
 */
package app.screen;

import android.app.Activity;

import app.dialog.MessageDialog;
import app.gamelevel.BaseGameLevel;
import ads.adapters.BaseAdNetwork;
import game.services.sync.CloudLoadTask;
import game.services.sync.GameServicesManager;

import java.util.concurrent.CountDownLatch;

public final class ClearedLevelTask implements Runnable {
    /**
     * 0, 1 or 2, with the last reached through default. first, second and third hold the
     * constructor arguments in order and are cast back in run.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ClearedLevelTask(BaseGameLevel baseGameLevel, Activity activity, ScreenRender other) {
        this.kind = 0;
        this.first = baseGameLevel;
        this.second = activity;
        this.third = other;
    }

    public ClearedLevelTask(CloudLoadTask cloudLoadTask, GameServicesManager other, String fileContent) {
        this.kind = 1;
        this.first = cloudLoadTask;
        this.second = other;
        this.third = fileContent;
    }

    public ClearedLevelTask(BaseAdNetwork baseAdNetwork, Activity activity, CountDownLatch countDownLatch) {
        this.kind = 2;
        this.first = baseAdNetwork;
        this.second = activity;
        this.third = countDownLatch;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BaseGameLevel clearedGameLevel = (BaseGameLevel) this.first;
                Activity activity = (Activity) this.second;
                ScreenRender this$0 = (ScreenRender) this.third;
                // The label comes from the cleared level's info, resolved with the activity, and
                // becomes the message argument.
                String label = clearedGameLevel.getLevelInfo().label(activity);
                this$0.dialogScreen.showMessageDialog(MessageDialog.Contents.REACHED_LEVEL_END, label);
                return;
            case 1:
                CloudLoadTask cloudLoadTask = (CloudLoadTask) this.first;
                GameServicesManager this$02 = (GameServicesManager) this.second;
                String fileContent = (String) this.third;
                // syncKey is read from the manager when the task runs, not when it was built.
                cloudLoadTask.writeCloudData(this$02.syncKey, fileContent);
                return;
            default:
                BaseAdNetwork adNetwork = (BaseAdNetwork) this.first;
                Activity activity2 = (Activity) this.second;
                CountDownLatch it = (CountDownLatch) this.third;
                // The latch goes to the network's load call unchanged, so that call can count it
                // down for whoever waits on it.
                adNetwork.loadInterstitialAd(activity2, it);
                return;
        }
    }
}
