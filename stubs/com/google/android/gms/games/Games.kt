// Stand-in for Google Play Games (com.google.android.gms:play-services-games, not served here),
// for the local account of the sign-in stand-in: leaderboard scores are kept on the device, and
// saved games (snapshots) are files under the app's files dir, so cloud save and load really store
// and return the data.
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotContents
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Task
import java.io.File

object Games {
    @JvmStatic
    fun getGamesClient(activity: Activity, account: GoogleSignInAccount) = GamesClient()

    @JvmStatic
    fun getLeaderboardsClient(activity: Activity, account: GoogleSignInAccount) = LeaderboardsClient(activity, account)

    @JvmStatic
    fun getSnapshotsClient(activity: Activity, account: GoogleSignInAccount) = SnapshotsClient(activity, account)
}

class GamesClient internal constructor() {
    /** No connection hint is carried over from a notification here. */
    val activationHint: Task<Bundle?> get() = Task.forResult(null)
}

class LeaderboardsClient internal constructor(private val context: Context, private val account: GoogleSignInAccount) {
    private val scores = context.getSharedPreferences("gms_leaderboards_${account.id}", Context.MODE_PRIVATE)

    /** Keeps the best score of each leaderboard. */
    fun submitScore(leaderboardId: String, score: Long) {
        if (score > scores.getLong(leaderboardId, Long.MIN_VALUE)) scores.edit().putLong(leaderboardId, score).commit()
    }

    val allLeaderboardsIntent: Task<Intent>
        get() = Task.forResult(Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").setPackage(context.packageName))
}

object GamesClientStatusCodes {
    const val SNAPSHOT_NOT_FOUND = 26570

    @JvmStatic
    fun getStatusCodeString(statusCode: Int): String =
        if (statusCode == SNAPSHOT_NOT_FOUND) "SNAPSHOT_NOT_FOUND" else CommonStatusCodes.getStatusCodeString(statusCode)
}

class SnapshotsClient internal constructor(context: Context, account: GoogleSignInAccount) {
    private val dir = File(context.filesDir, "gms_snapshots/${account.id}")

    class DataOrConflict<T> internal constructor(val data: T?)

    /** Opens the saved game [name]; one device, so there is never a conflict to resolve. */
    fun open(name: String, createIfNotFound: Boolean, conflictPolicy: Int): Task<DataOrConflict<Snapshot>> {
        val file = File(dir, name)
        if (!file.exists() && !createIfNotFound) {
            return Task.forException(com.google.android.gms.common.api.ApiException(GamesClientStatusCodes.SNAPSHOT_NOT_FOUND))
        }
        val bytes = if (file.exists()) file.readBytes() else ByteArray(0)
        return Task.forResult(DataOrConflict(Snapshot(SnapshotMetadata(name), SnapshotContents(bytes))))
    }

    /** Writes the snapshot's contents to its file. */
    fun commitAndClose(snapshot: Snapshot, change: SnapshotMetadataChange): Task<SnapshotMetadata> {
        dir.mkdirs()
        val file = File(dir, snapshot.metadata.uniqueName)
        file.writeBytes(snapshot.snapshotContents.readFully())
        return Task.forResult(snapshot.metadata)
    }

    /** Closes the snapshot without writing it. */
    fun discardAndClose(snapshot: Snapshot): Task<Void?> = Task.forResult(null)

    companion object {
        const val RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3
    }
}
