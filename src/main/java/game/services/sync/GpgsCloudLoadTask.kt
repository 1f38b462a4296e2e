/*
 * Writes and reads the cloud save through the snapshots client of the signed-in account. The write
 * blocks on each task with Tasks.await, which throws on the main thread, so writeCloudData must
 * run on a worker thread; the read attaches a listener instead. Both opens let the most recently
 * modified version win, and null data, an unresolved conflict, is reported through
 * reportException.
 */
package game.services.sync

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.Games
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Tasks

/**
 * Moves the sync data through the saved game (snapshot) named by the sync key.
 */
internal class GpgsCloudLoadTask(activity: Activity, manager: GameServicesManager, account: GoogleSignInAccount) :
    CloudLoadTask(manager) {

    private val snapshots = Games.getSnapshotsClient(activity, account)

    override fun writeCloudData(syncKey: String, jsonString: String?) {
        var saved = false
        try {
            // The true argument creates the snapshot when it is missing, so the first save makes
            // it.
            val opened = Tasks.await(snapshots.open(syncKey, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED))
            val snapshot = opened.data
            if (snapshot == null) {
                reportException(null, "writeCloudData() snapshot conflict", false)
            } else {
                snapshot.snapshotContents.writeBytes((jsonString ?: "").toByteArray())
                // The save counts as done only when commitAndClose returns metadata.
                saved = Tasks.await(snapshots.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE)) != null
            }
        } catch (e: Exception) {
            reportException(e, "writeCloudData() failed", false)
        }
        // Reached on every path, with false after a conflict or an exception.
        manager.notifySaveFinished(saved)
    }

    /**
     * The sync may start on the main thread, where no task may be awaited, so the snapshot is
     * read once its open completes.
     */
    override fun startCloudSync(syncKey: String, invokeCallback: Boolean) {
        snapshots.open(syncKey, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).addOnCompleteListener { opened ->
            val json: String?
            try {
                val snapshot = opened.result.data ?: throw IllegalStateException("snapshot conflict")
                // Empty contents, as in a newly created snapshot, give null json.
                json = String(snapshot.snapshotContents.readFully()).ifEmpty { null }
                // The snapshot is closed without writing, because its data was only read.
                snapshots.discardAndClose(snapshot)
            } catch (e: Exception) {
                // The load screen unlocks before the error is reported.
                unlockCloudLoadScreen()
                reportException(e, "startCloudSync() failed to open the snapshot", invokeCallback)
                return@addOnCompleteListener
            }
            // This call is outside the try, so errors from onLoadFromCloud2 are not reported here.
            onLoadFromCloud2(json, invokeCallback)
        }
    }
}
