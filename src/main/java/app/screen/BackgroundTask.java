/*
 * Runs one of five jobs chosen by the constructor: unlocking the screen after a consent-info
 * update, uploading local save data to the cloud, a watchdog that releases a process latch after
 * 180 s, posting a SurveyTask to the screen's handler, and requesting a Firebase installation ID.
 * The upload builds the local data and publishes a fresh CountDownLatch and a cleared result on
 * GameServicesManager. It calls saveToCloud2, then blocks on the latch and reads cloudSaveResult.
 * Afterwards it always clears uploadLatch's processing flag and sets the host's syncing flag from
 * the outcome.
 */
package app.screen;

import com.talderix.easysudokupro.core.MainActivity;

import app.survey.SurveyTask;
import game.services.sync.CloudSaveData;
import game.services.sync.GameServicesManager;
import game.services.sync.SyncStorage;
import app.logsink.LogSink;
import app.logging.LoggerHolder;
import app.util.DateFormatter;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BackgroundTask implements Runnable {
    /**
     * 0 to 4, one per constructor; kind 4 is reached through the default branch.
     */
    public final int kind;
    public final Object target;

    public BackgroundTask(MainActivity other) {
        this.kind = 0;
        this.target = other;
    }

    public BackgroundTask(GameServicesManager other) {
        this.kind = 1;
        this.target = other;
    }

    public BackgroundTask(GameServicesManager.ProcessLatch other) {
        this.kind = 2;
        this.target = other;
    }

    public BackgroundTask(ScreenRender other) {
        this.kind = 3;
        this.target = other;
    }

    public BackgroundTask(FirebaseInstallations other) {
        this.kind = 4;
        this.target = other;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity this_ = (MainActivity) this.target;
                ScreenRender screenRender = this_._screenRender;
                screenRender.logInfo("requestConsentInfoUpdate screen unlock");
                screenRender.setScreenLock(false, false, null);
                return;
            case 1:
                GameServicesManager this_2 = (GameServicesManager) this.target;
                Thread currentThread = Thread.currentThread();
                this_2.logInfo("localToCloud() START [local-cloud] thread: " + currentThread.toString());
                long nanoTime = System.nanoTime();
                SyncStorage syncStorage = this_2.storage;
                // Without storage, the job reports an IllegalStateException to the log sink if one
                // is registered. It returns before the cleanup further down, so uploadLatch and
                // the host syncing flag are left as they were.
                if (syncStorage == null) {
                    IllegalStateException exception = new IllegalStateException("Storage is null at localToCloud()");
                    LogSink logSink = LoggerHolder.getLogger();
                    if (logSink != null) {
                        logSink.report(exception);
                    }
                    return;
                }
                boolean z;
                try {
                    try {
                        // Every path below reassigns z. It ends true only if local data existed,
                        // the cloud save reported success within the wait, and both prefs
                        // committed.
                        z = true;
                        CloudSaveData createLocalData = syncStorage.createLocalData(true, this_2.deviceUuid);
                        if (createLocalData != null) {
                            String jSONObject = createLocalData.container.toString();
                            CountDownLatch countDownLatch = new CountDownLatch(1);
                            // The latch and the cleared result are set before saveToCloud2 runs,
                            // so a result cannot arrive before there is a latch to release.
                            this_2.saveLatch = countDownLatch;
                            this_2.cloudSaveResult = false;
                            if (this_2.saveToCloud2(jSONObject)) {
                                // Waits for the cloud save callback.
                                if (countDownLatch.await(180L, TimeUnit.SECONDS)) {
                                    z = this_2.cloudSaveResult;
                                    if (z) {
                                        // The uploaded data's updateTime and updateUUID are
                                        // recorded. The save only counts if both commits return
                                        // true.
                                        boolean prefBoolean = this_2.commitPrefLong("updateTime", createLocalData.updateTime);
                                        boolean commit = GameServicesManager.GpgsPrefs.INSTANCE.commit(this_2.activity, "updateUUID", createLocalData.updateUUID);
                                        z = prefBoolean && commit;
                                    }
                                } else {
                                    this_2.logWarn("localToCloud() AWAIT 180sec time out.");
                                    z = false;
                                }
                            } else {
                                this_2.logWarn("localToCloud() saveToCloud was not proceeded.");
                                // When saveToCloud2 declines, the unused latch is detached from
                                // the manager.
                                this_2.saveLatch = null;
                                z = false;
                            }
                        } else {
                            z = false;
                        }
                    } catch (Exception e) {
                        this_2.logWarn("localToCloud() " + DateFormatter.stackTrace(e));
                        z = false;
                    }
                } catch (Throwable th) {
                    this_2.logInfo("localToCloud() finally _uploadingLatch.setProcessing false");
                    this_2.uploadLatch.setProcessing2(false);
                    this_2.storage.host.setSyncing(false);
                    this_2.logInfo("localToCloud() END [local-cloud] Saved: false " + ((System.nanoTime() - nanoTime) / 1000000L) + "ms");
                    throw th;
                }
                this_2.logInfo("localToCloud() finally _uploadingLatch.setProcessing false");
                this_2.uploadLatch.setProcessing2(false);
                // SYNCED_TIME_STAMP moves only after a successful save, and the host's syncing
                // flag is then set to that result.
                if (z) {
                    this_2.syncedTimeStamp = System.currentTimeMillis();
                    this_2.savePrefLong("SYNCED_TIME_STAMP", this_2.syncedTimeStamp);
                }
                this_2.storage.host.setSyncing(z);
                this_2.logInfo("localToCloud() END [local-cloud] Saved: " + z + ' ' + ((System.nanoTime() - nanoTime) / 1000000L) + "ms");
                return;
            case 2:
                GameServicesManager.ProcessLatch this_3 = (GameServicesManager.ProcessLatch) this.target;
                // Releases the latch after 180s unless interrupted first.
                try {
                    Thread.sleep(180000L);
                    this_3.setProcessing2(false);
                    this_3.logProcess(this_3.name + " release with time out !!!!");
                } catch (InterruptedException unused) {
                    this_3.logProcess(this_3.name + " release safely");
                }
                return;
            case 3:
                ScreenRender this_4 = (ScreenRender) this.target;
                // This thread only posts the work; SurveyTask runs later on the handler's thread.
                this_4.handler.post(new SurveyTask(this_4));
                return;
            default:
                FirebaseInstallations installations = (FirebaseInstallations) this.target;
                // The returned Task is not kept; the call only starts the ID request.
                installations.getId();
                return;
        }
    }
}
