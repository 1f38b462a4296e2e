/*
 * Hooks the sync code needs from the host: conflict prompt, cloud download, screen lock, syncing
 * state.
 */
package game.services.sync

interface CloudSyncHost {

    fun showConflictDialog(cloudToLocal: String, localToCloud: String, cloudData: CloudSaveData)

    fun downloadCloudData()

    fun tryLockLoadScreen(lock: Boolean): Boolean

    fun setSyncing(isOnSyncing: Boolean)
}
