/*
 * Coordinates Play Games sign-in, leaderboard score submission and cloud save sync for one
 * activity. onConnected2 builds the cloud task and game clients for a signed-in account, then runs
 * whatever actionFlags asked for before sign-in began; onDisconnected2 clears them again. Two
 * ProcessLatch objects serialize cloud work. syncWithCloud2 and saveToCloud2 refuse to start while
 * either latch is processing, and the upload latch is set before a save thread starts. Settings,
 * the device id and the sync stamp persist in GpgsPrefs.
 */
package game.services.sync

import android.app.Activity
import android.util.SparseArray
import app.logging.LoggerHolder
import app.log.LogLevel
import android.content.Context
import app.prefs.AbstractSharedPref
import app.prefs.commitWriteTask
import app.screen.BackgroundTask
import app.screen.ClearedLevelTask
import app.util.DateFormatter
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.drive.Drive
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesClient
import com.google.android.gms.games.GamesClientStatusCodes
import com.google.android.gms.games.LeaderboardsClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.prefs.BackingStoreException

/**
 * Manages Google Play Games sign in, leaderboards and cloud synchronization.
 */
class GameServicesManager(@JvmField val activity: Activity,
                          private val errorCallback: SyncErrorListener,
                          gameServicesSignIoListener: SignInListener,
                          @JvmField val syncKey: String,
                          @JvmField val storage: SyncStorage?
) {
    private val signInListener: SignInListener = gameServicesSignIoListener

    /**
     * Leaderboard string resource ids mapped to their score providers.
     */
    var leaderboards: SparseArray<Callable<Int>> = SparseArray()

    /**
     * Requests the default games sign-in plus the Drive app-folder scope.
     */
    val signInClient: GoogleSignInClient = GoogleSignIn.getClient(activity,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build())

    /**
     * Null until onConnected2 and again after onDisconnected2; isSignedIn treats null as signed
     * out.
     */
    private var gamesClient: GamesClient? = null
    /**
     * Written by signInSilently2 and read by onConnected2, so an action chosen before sign-in runs
     * once the connection succeeds.
     */
    internal val actionFlags = ActionFlags()

    /**
     * An unique id stored for this device.
     */
    @JvmField
    internal val deviceUuid: String

    /**
     * Reset to 0 on connection and whenever auto sign-in is turned on; at 2 or more,
     * signInSilently2 turns auto sign-in and auto sync off in memory without saving the change.
     */
    internal var signInAttempts: Int = 0

    @JvmField
    internal var autoSignIn: Boolean = false

    @JvmField
    internal var autoSync: Boolean = false

    /**
     * This block runs before the fields declared below it are initialized, so nothing called from
     * here may use syncedTimeStamp or the latches. The loop loads DEVICE_UUID and, while it is
     * missing, commits a fresh random UUID and reads again; attempts runs from 0 to 11, so at most
     * 12 writes happen before the loop gives up.
     */
    init {
        var uuid: String? = null
        var attempts = 0
        try {
            while (true) {
                uuid = GpgsPrefs.loadString(activity, "DEVICE_UUID", null)
                if (uuid != null) {
                    break
                }

                GpgsPrefs.commit(activity, "DEVICE_UUID", UUID.randomUUID().toString())
                if (attempts > 10) {
                    break
                }
                attempts++
            }
        } catch (e: Exception) {
            LoggerHolder.logger?.report(e)
        }
        // A fixed fallback keeps deviceUuid non-null when no id could be stored or read back;
        // every device in that state shares the same value.
        if (uuid == null) {
            uuid = "UnableToStoreGeneratedUUID"
            LoggerHolder.logger?.report(BackingStoreException("UnableToStoreGeneratedUUID"))
        }
        deviceUuid = uuid

        // Because of this order, a loaded AUTO_SYNC of true turns auto sign-in back on even if
        // AUTO_SIGN_IN was false.
        updateAutoSignIn(GpgsPrefs.loadBoolean(activity, "AUTO_SIGN_IN", false))
        updateAutoSync(GpgsPrefs.loadBoolean(activity, "AUTO_SYNC", false))
    }

    /**
     * Records the last sync time.
     */
    @JvmField
    internal var syncedTimeStamp: Long = GpgsPrefs.loadLong(activity, "SYNCED_TIME_STAMP", 0L)

    /**
     * Follows lockCloudLoadScreen's result and is cleared on the upload path of onLoadFromCloud2;
     * while it is set, neither a sync nor a save may start.
     */
    internal val downloadLatch = ProcessLatch("_downloadingLatch")
    @JvmField
    internal val uploadLatch = ProcessLatch("_uploadingLatch")

    // Counted down when a cloud save finishes.
    @JvmField
    var saveLatch: CountDownLatch? = null
    @JvmField
    var cloudSaveResult: Boolean = false

    /**
     * The result is stored before the count-down, so a thread released by saveLatch reads the
     * matching cloudSaveResult; with no latch, only a warning is logged.
     */
    @Synchronized
    fun notifySaveFinished(result: Boolean) {
        cloudSaveResult = result
        val latch = saveLatch
        latch?.countDown()
        if (latch == null) {
            logWarn("_saveCloudCDL is null. Did saveToCloud() was NOT proceeded?")
        }
    }

    /**
     * Keeps the rule that auto sync implies auto sign-in: turning sign-in off also turns sync off,
     * and turning it on clears the failed-attempt count.
     */
    fun updateAutoSignIn(newSetting: Boolean) {
        autoSignIn = newSetting
        GpgsPrefs.saveBoolean(activity, "AUTO_SIGN_IN", newSetting)
        if (!autoSignIn) {
            updateAutoSync(false)
        }
        if (autoSignIn) {
            signInAttempts = 0
        }
    }

    /**
     * Turning sync on calls updateAutoSignIn(true), which does not call back here, so the two
     * methods recurse at most once.
     */
    fun updateAutoSync(value: Boolean) {
        autoSync = value
        GpgsPrefs.saveBoolean(activity, "AUTO_SYNC", value)
        if (autoSync) {
            updateAutoSignIn(true)
        }
    }

    /**
     * Built in onConnected2 only when storage exists and cleared on disconnect; sync and save
     * treat it as the signed-in check.
     */
    private var cloudTask: CloudLoadTask? = null

    private var leaderboardsClient: LeaderboardsClient? = null
    /**
     * Cleared at the start of syncWithCloud2, set by onLoadFromCloud2 once a decision is made, and
     * cleared again for an update request.
     */
    var syncInProgress: Boolean = false

    /**
     * Returns false when there is no storage or the host refuses the lock. Either way the download
     * latch is set to the same result, so a failed lock leaves it not processing.
     */
    @Synchronized
    fun lockCloudLoadScreen(lock: Boolean): Boolean {
        var result = false
        if (storage != null && storage.host.tryLockLoadScreen(lock)) {
            result = true
        }
        logInfo("cloudLoadScreenLock() _downloadingLatch.setProcessing $result")
        downloadLatch.setProcessing2(result)
        return result
    }

    /**
     * Writes the value with a blocking commit.
     */
    fun commitPrefLong(key: String, value: Long): Boolean {
        val prefs = GpgsPrefs
        val context = activity
        // Holding the GpgsPrefs monitor serializes these commits; the write runs on the store's
        // dispatcher, and the caller blocks in runBlocking until it finishes and returns its
        // result.
        synchronized(prefs) {
            val deferred = CoroutineScope(prefs.dispatcher).async {
                prefs.writeLong(context, key, value)
            }
            return runBlocking { deferred.await() }
        }
    }

    fun savePrefLong(key: String, value: Long) {
        GpgsPrefs.saveLong(activity, key, value)
    }

    /**
     * statusCode stays 0 unless the exception is an ApiException, whose status name is then
     * appended to the message; with invokeCallback false, nothing reaches the listener or the
     * report logger.
     */
    fun handleException2(exception: Exception?, exceptionString: String, invokeCallback: Boolean) {
        var statusCode = 0
        var exceptionMsg = exceptionString
        if (exception is ApiException) {
            statusCode = exception.statusCode
            exceptionMsg += " " + GamesClientStatusCodes.getStatusCodeString(statusCode)
        }
        val errorString = "handleException() invokeCallback: " + invokeCallback + " \n" +
                "status: " + statusCode + " \n" +
                "details: " + exceptionMsg + " \n" +
                "stackTrace: " + DateFormatter.stackTrace(exception)

        if (invokeCallback) {
            errorCallback.onSyncError(exceptionMsg, statusCode, exception)
            LoggerHolder.logger?.report(exception ?: Exception(errorString))
        }
    }

    /**
     * Signed in means a games client, a leaderboards client when any leaderboard is registered, a
     * cloud task when storage exists, and a last signed-in Google account.
     */
    fun isSignedIn(): Boolean {
        return gamesClient != null &&
                (leaderboards.size() == 0 || leaderboardsClient != null) &&
                (storage == null || cloudTask != null) &&
                GoogleSignIn.getLastSignedInAccount(activity) != null
    }

    fun startBackgroundTask() {
        Thread(BackgroundTask(this)).start()
    }

    /**
     * @param OnSignedInAction flags checked by [onConnected2]; 1 syncs, 2 shows leaderboards.
     */
    fun signInSilently2(OnSignedInAction: Int) {
        if (signInAttempts >= 2) {
            // there was an error on triggering auto Signing.
            autoSignIn = false
            autoSync = false
        }

        // Example: showing leaderboards (2) with auto sync on gives flags 3, so onConnected2 both
        // syncs and opens the leaderboards.
        val addAction = if (autoSync) 1 else 0
        actionFlags.flags = OnSignedInAction or addAction

        logInfo("signInSilently() OnSignedInAction: $OnSignedInAction addAction: $addAction")

        signInClient.silentSignIn()
                .addOnCompleteListener(activity, GameServicesCallback(this, 0))
    }

    fun signOut2() {
        logInfo("signOut()")

        signInClient.signOut()
                .addOnCompleteListener(activity, GameServicesCallback(this, 4))
    }

    fun onConnected2(googleSignInAccount: GoogleSignInAccount, invokeCallback: Boolean) {
        logInfo("onConnected() connected to Google APIs")
        signInAttempts = 0
        signInListener.onConnected()
        if (storage != null) {
            // The cloud task is created before the sync check because syncWithCloud2 fails without
            // it.
            cloudTask = GpgsCloudLoadTask(activity, this, googleSignInAccount)

            if (autoSync && actionFlags.hasFlag(1)) {
                // With invokeCallback true the sync runs at once; otherwise it waits until
                // SYNC_INTERVAL_MS has passed since syncedTimeStamp, and a stamp of 0 always
                // counts as past.
                if (invokeCallback || System.currentTimeMillis() > syncedTimeStamp + SYNC_INTERVAL_MS) {
                    logInfo("onConnected() -> syncWithCloud. thread: ${Thread.currentThread()}")
                    syncWithCloud2(false)
                }
            }
        }

        val client = Games.getGamesClient(activity, googleSignInAccount)
        gamesClient = client
        client.activationHint.addOnCompleteListener(GameServicesCallback(this, 3))

        // Created only when leaderboards are registered, which matches the check in isSignedIn.
        if (leaderboards.size() != 0) {
            leaderboardsClient = Games.getLeaderboardsClient(activity, googleSignInAccount)
        }

        // Runs last, after gamesClient and leaderboardsClient are set, because showLeaderboards2
        // needs both to pass its checks.
        if (actionFlags.hasFlag(2)) {
            showLeaderboards2()
        }
    }

    fun onDisconnected2() {
        logInfo("onDisconnected()")

        // Clearing these three makes isSignedIn false, and later sync and save requests then fail.
        cloudTask = null
        leaderboardsClient = null
        gamesClient = null

        signInListener.onDisconnected()
    }

    /**
     * Submits the scores and shows the leaderboards, signing in first when needed.
     */
    fun showLeaderboards2() {
        logInfo("showLeaderboards()")
        // Local copies fix the registry and the client for the whole call.
        val leaderboards = this.leaderboards
        val leaderboardsClient = this.leaderboardsClient
        if (leaderboards.size() == 0) {
            handleException2(null, "There was an issue with leaderboards. The leaderboards is NOT set.", true)
            return
        }

        if (!isSignedIn()) {
            // Sign-in carries flag 2, so onConnected2 calls back here once connected.
            signInSilently2(2)
            return
        } else if (leaderboardsClient == null) {
            handleException2(null, "There was an issue with leaderboards. leaderboards client is null.", true)
            return
        }

        val startTime = System.nanoTime()

        // Update leaderboards with score.
        try {
            var i = 0
            val size = leaderboards.size()
            // Each entry maps a string resource id to a score provider; the id is resolved to the
            // leaderboard id string, and the score is widened to Long.
            while (size > i) {
                val leaderboardID = leaderboards.keyAt(i)
                val score = leaderboards.valueAt(i++).call()
                leaderboardsClient.submitScore(activity.getString(leaderboardID), score.toLong())
            }
        } catch (e: Exception) {
            LoggerHolder.logger?.report(e)
        }

        logInfo("update Leaderboards takes ${(System.nanoTime() - startTime) / 1000000L}ms")

        // Invoke leaderboards.
        val task = leaderboardsClient.allLeaderboardsIntent
        task.addOnSuccessListener(GameServicesCallback(this, 1))
        task.addOnFailureListener(GameServicesCallback(this, 2))
    }

    @Synchronized
    fun saveToCloud2(uuid: String?): Boolean {
        // Without a cloud task, any waiter on saveLatch is released with false.
        val manager = cloudTask
        if (manager == null) {
            logWarn("Was saveToCloud() invoked after onDisconnected ?")
            notifySaveFinished(false)
            return false
        }

        // Only one task may run at a time.
        if (downloadLatch.isProcessing2() || uploadLatch.isProcessing2()) {
            logWarn("saveToCloud() another task is processing.")
            // notifySaveFinished not called
            return false
        }

        logInfo("saveToCloud() _uploadingLatch.setProcessing true")
        // The upload latch is set before the save thread starts, so a sync or another save
        // arriving meanwhile is refused.
        uploadLatch.setProcessing2(true)

        Thread(ClearedLevelTask(manager, this, uuid)).start()

        return true
    }

    @Synchronized
    fun syncWithCloud2(invokeCallback: Boolean) {
        logInfo("syncWithCloud() START invokeCallback: $invokeCallback")
        syncInProgress = false
        val task = cloudTask
        if (task == null) {
            handleException2(null, "Was syncWithCloud() invoked After onDisconnected ?", invokeCallback)
            return
        }

        if (downloadLatch.isProcessing2() || uploadLatch.isProcessing2()) {
            handleException2(null, "syncWithCloud() another task is processing.", invokeCallback)
            return
        }
        // A successful lock also marks the download latch as processing, which blocks saves until
        // it is cleared.
        var result = lockCloudLoadScreen(true)
        if (!result) {
            handleException2(null, "syncWithCloud() Failed to acquire lock.", invokeCallback)
            return
        }

        logInfo("syncWithCloud() process continues. invoke AbstractGPGSAdapter.syncWithCloud()")
        task.startCloudSync(syncKey, invokeCallback)
    }

    fun logWarn(warning: String) {
        LoggerHolder.logger?.log(LogLevel.WARN, "GameServices", warning)
    }

    fun logInfo(info: String) {
        LoggerHolder.logger?.log(LogLevel.INFO, "GameServices", info)
    }

    enum class SyncAction {
        LOCAL_TO_CLOUD,
        USER_SELECT,
        REQUEST_UPDATE
    }

    /**
     * Keeps track of whether the task is processing.
     */
    internal class ProcessLatch(@JvmField val name: String) {
        private var processing = false
        private var worker: Thread? = null

        @Synchronized
        fun isProcessing2(): Boolean {
            logProcess("isProcessing() $name processing: $processing")
            return processing
        }

        fun logProcess(processInfo: String) {
            LoggerHolder.logger?.log(LogLevel.INFO, "GameServices<ProcessLatch>", processInfo)
        }

        @Synchronized
        fun setProcessing2(newProcessing: Boolean) {
            logProcess("setProcessing() $name processing: $processing -> $newProcessing")
            // Only a repeated true is ignored. A false always interrupts the last worker thread,
            // and a true starts a new BackgroundTask thread for this latch.
            if (processing == newProcessing && processing) {
                return
            }

            if (newProcessing) {
                val thread = Thread(BackgroundTask(this))
                worker = thread
                thread.start()
            } else {
                worker?.interrupt()
            }

            processing = newProcessing
        }
    }

    /**
     * Preference store named Libs_GPGS; dispatcher exposes the store's scope so commitPrefLong can
     * run writes on it.
     */
    object GpgsPrefs : AbstractSharedPref("Libs_GPGS") {
        val dispatcher get() = scope

        fun writeLong(context: Context, key: String, value: Long) = commitWriteTask(context, this, key, value)
    }

    /**
     * The condition compares two different literals, so SYNC_INTERVAL_MS is 720000000 ms, which is
     * 200 hours.
     */
    companion object {
        /**
         * Minimum time between automatic syncs on connection.
         */
        private val SYNC_INTERVAL_MS: Long = if ("release" == "debug") 0L else 720000000L
    }
}
