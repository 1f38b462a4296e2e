package game.services.sync

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.Games
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.SnapshotMetadataChange

/**
 * Moves the sync data through the saved game (snapshot) named by the sync key.
 */
internal class GpgsCloudLoadTask(activity: Activity, manager: GameServicesManager, account: GoogleSignInAccount) :
    CloudLoadTask(manager) {

    private val snapshots = Games.getSnapshotsClient(activity, account)

    override fun writeCloudData(syncKey: String, jsonString: String?) {
        var saved = false
        try {
            val opened = snapshots.open(syncKey, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).result
            val snapshot = opened.data
            if (snapshot == null) {
                reportException(null, "writeCloudData() snapshot conflict", false)
            } else {
                snapshot.snapshotContents.writeBytes((jsonString ?: "").toByteArray())
                saved = snapshots.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE).isSuccessful
            }
        } catch (e: Exception) {
            reportException(e, "writeCloudData() failed", false)
        }
        manager.notifySaveFinished(saved)
    }

    override fun startCloudSync(syncKey: String, invokeCallback: Boolean) {
        val json: String?
        try {
            val snapshot = snapshots.open(syncKey, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).result.data
                ?: throw IllegalStateException("snapshot conflict")
            json = String(snapshot.snapshotContents.readFully()).ifEmpty { null }
        } catch (e: Exception) {
            unlockCloudLoadScreen()
            reportException(e, "startCloudSync() failed to open the snapshot", invokeCallback)
            return
        }
        onLoadFromCloud2(json, invokeCallback)
    }
}
