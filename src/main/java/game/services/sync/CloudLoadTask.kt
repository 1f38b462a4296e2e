/*
 * Decides, after a cloud save is read, whether local data is uploaded, the player picks a side, or
 * a cloud-requested update starts, and then carries out that choice. The decision compares the
 * cloud save's update time and id with the last ones stored in preferences. Broken local data and
 * an update request on the cloud side can then override it. Subclasses supply the cloud I/O
 * through writeCloudData and startCloudSync, and the remaining helpers forward to
 * GameServicesManager.
 */
package game.services.sync

import app.logging.LoggerHolder
import app.util.DateFormatter
import game.services.sync.GameServicesManager.GpgsPrefs
import game.services.sync.GameServicesManager.SyncAction
import org.json.JSONObject

internal abstract class CloudLoadTask(protected val manager: GameServicesManager) {

    abstract fun writeCloudData(syncKey: String, jsonString: String?)

    abstract fun startCloudSync(syncKey: String, invokeCallback: Boolean)

    protected fun unlockCloudLoadScreen() {
        manager.lockCloudLoadScreen(false)
    }

    protected fun reportException(exception: Exception?, exceptionString: String, invokeCallback: Boolean) {
        manager.handleException2(exception, exceptionString, invokeCallback)
    }

    protected fun onLoadFromCloud2(cloudJsonString: String?, invokeCallback: Boolean) {
        manager.logInfo("onLoadFromCloud() [syncWithCloud] thread: ${Thread.currentThread()}")
        manager.logInfo("onLoadFromCloud() [syncWithCloud] cloudJsonString: {$cloudJsonString}")

        val timeLog = System.nanoTime()

        // A null storage ends the call here after reporting, because every later step dereferences
        // storage with !!.
        if (manager.storage == null) {
            val ise = IllegalStateException("Storage is null at onLoadFromCloud()")
            LoggerHolder.logger?.report(ise)
            manager.handleException2(ise, "Illegal State", invokeCallback)
            return
        }
        // These are the update time and id last recorded in preferences; 0 and null mean none was
        // recorded, which sends any existing cloud save to USER_SELECT.
        val prefTime = GpgsPrefs.loadLong(manager.activity, "updateTime", 0L)
        val prefUUID = GpgsPrefs.loadString(manager.activity, "updateUUID", null)

        var cloudData: CloudSaveData? = null

        // cloudData stays null for a null string, an empty JSON object or a parse failure, and all
        // three are treated as having no cloud save.
        if (cloudJsonString != null) {
            try {
                val jsonObject = JSONObject(cloudJsonString)
                if (jsonObject.length() == 0) {
                    // Snapshot is empty.
                    manager.logInfo("onLoadFromCloud() JSONObject size is 0")
                } else {
                    cloudData = manager.storage!!.parseCloudData(jsonObject)
                }
            } catch (e: Exception) {
                manager.logWarn(DateFormatter.stackTrace(e))
                LoggerHolder.logger?.report(e)
            }
        }

        var action: SyncAction
        if (cloudData != null) {
            // Worked case: prefs 1000/A and cloud 2000/A share the id but not the time, so the
            // contents are compared; prefs 1000/A and cloud 1000/B differ in id and go to
            // USER_SELECT.
            if (prefTime != 0L && prefUUID != null) {
                if (prefTime == cloudData.updateTime && prefUUID == cloudData.updateUUID) {
                    manager.logInfo("Already synchronized (prefUpdateTime is NOT local data update time) -> upload.")
                    action = SyncAction.LOCAL_TO_CLOUD
                } else {
                    if (prefUUID == cloudData.updateUUID) {
                        // check whether cloud save and local save conflict
                        val dataMatches = cloudData.matchesLocalData(manager.storage!!.createLocalData(false, manager.deviceUuid))
                        action = if (dataMatches) {
                            SyncAction.LOCAL_TO_CLOUD
                        } else {
                            SyncAction.USER_SELECT
                        }
                        manager.logWarn("onLoadFromCloud() out of sync! prefTime: $prefTime cloudTime: ${cloudData.updateTime} data equal: $dataMatches")
                    } else {
                        // Cloud save was saved before by other device.
                        manager.logInfo("Prior data was saved by other device.")
                        action = SyncAction.USER_SELECT
                    }
                }
            } else {
                // Already cloud saved. but this device did not sync yet.
                manager.logInfo("Already cloud saved. but, this device did not sync yet. -> user select")
                action = SyncAction.USER_SELECT
            }
        } else {
            manager.logInfo("Cloud data has NOT been saved. - > upload")
            action = SyncAction.LOCAL_TO_CLOUD
        }

        // When local data is broken, uploading over an existing cloud save becomes a user choice
        // instead; with no cloud save the upload still proceeds.
        if (action == SyncAction.LOCAL_TO_CLOUD && cloudData != null && manager.storage!!.isLocalDataBroken()) {
            //user-select is required
            manager.logInfo("Unfortunately local data was broken.")
            action = SyncAction.USER_SELECT
        }

        // An update request on the cloud save overrides every earlier outcome.
        if (cloudData != null && cloudData.isUpdateRequested()) {
            action = SyncAction.REQUEST_UPDATE
        }
        manager.logInfo("onLoadFromCloud() After method: $action")

        manager.syncInProgress = true

        // The null check also lets the later branches use cloudData as non-null; by this point a
        // null cloudData has always produced LOCAL_TO_CLOUD anyway.
        if (action == SyncAction.LOCAL_TO_CLOUD || cloudData == null) {
            manager.logInfo("onLoadFromCloud() LOCAL_TO_CLOUD _downloadingLatch.setProcessing false")
            // No user answer is awaited on this path, so the download latch set by
            // lockCloudLoadScreen is cleared here.
            manager.downloadLatch.setProcessing2(false)
            manager.startBackgroundTask()
        } else if (action == SyncAction.USER_SELECT) {
            // Local save and cloud save conflict, so the user chooses which one to keep.

            val cloudToLocalString = manager.storage!!.describeCloudToLocal(manager.activity, cloudData)
            val localToCloudString = manager.storage!!.describeLocalToCloud(manager.activity, prefTime)

            // The screen lock goes so the player can tap an answer; the download latch stays on
            // until the answer (the host's onSync).
            manager.storage!!.host.tryLockLoadScreen(false)
            manager.storage!!.host.showConflictDialog(cloudToLocalString, localToCloudString, cloudData)

            manager.logInfo("onLoadFromCloud() USER_SELECT cl-lo: \n$cloudToLocalString / lo-cl: \n$localToCloudString")
        } else if (action == SyncAction.REQUEST_UPDATE) {
            // CloudData is marked for request to update.
            manager.syncInProgress = false

            // The update dialog, too, is answered with the screen unlocked.
            manager.storage!!.host.tryLockLoadScreen(false)
            // This hands off to the host's download flow; syncInProgress was cleared just before,
            // unlike on the other paths.
            manager.storage!!.host.downloadCloudData()
        }
        manager.logInfo("onLoadFromCloud() [syncWithCloud] END synchronizing: ${manager.syncInProgress} ${(System.nanoTime() - timeLog) / 1000000L}ms")
    }
}
