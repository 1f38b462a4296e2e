/*
 * Game-side storage the sync code consults: it parses cloud JSON into CloudSaveData, builds local
 * snapshots, describes each direction of a conflict for the player and reports broken local data.
 * The host is fixed at construction.
 */
package game.services.sync

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

abstract class SyncStorage(host: CloudSyncHost) {

    @JvmField
    val host: CloudSyncHost

    init {
        this.host = host
    }

    @Throws(JSONException::class)
    abstract fun parseCloudData(jsonObject: JSONObject): CloudSaveData

    abstract fun createLocalData(setUpdateRequest: Boolean, deviceUuid: String): CloudSaveData?

    abstract fun matchesLocal(localData: CloudSaveData): Boolean

    abstract fun describeLocalToCloud(context: Context, updateTime: Long): String

    abstract fun describeCloudToLocal(context: Context, cloudData: CloudSaveData): String

    abstract fun isLocalDataBroken(): Boolean
}
