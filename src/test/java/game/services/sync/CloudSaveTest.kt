/*
 * Runs GameServicesManager on a plain activity to save a snapshot and then sync against it. The
 * host records the cloud data of each conflict dialog it is asked to show. The storage fixes every
 * local answer: its Data never matches local data, createLocalData gives null, and the local data
 * is never broken. After a save marked as another device's, syncWithCloud2 must ask the player
 * exactly once, showing the saved JSON.
 */
package game.services.sync

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudSaveTest {
    private val conflicts = ArrayList<JSONObject>()
    private val host = object : CloudSyncHost {
        override fun showConflictDialog(cloudToLocal: String, localToCloud: String, cloudData: CloudSaveData) { conflicts.add(cloudData.container) }
        override fun downloadCloudData() {}
        // Grants every lock request.
        override fun tryLockLoadScreen(lock: Boolean) = true
        override fun setSyncing(isOnSyncing: Boolean) {}
    }

    private class Data(json: JSONObject) : CloudSaveData(json) {
        override fun matchesLocalData(localData: CloudSaveData?) = false
        override fun isUpdateRequested() = false
    }

    private val storage = object : SyncStorage(host) {
        override fun parseCloudData(jsonObject: JSONObject): CloudSaveData = Data(jsonObject)
        override fun createLocalData(setUpdateRequest: Boolean, deviceUuid: String): CloudSaveData? = null
        override fun matchesLocal(localData: CloudSaveData) = true
        override fun describeLocalToCloud(context: Context, updateTime: Long) = ""
        override fun describeCloudToLocal(context: Context, cloudData: CloudSaveData) = ""
        override fun isLocalDataBroken() = false
    }

    @Test
    fun aCloudSaveIsWrittenAndLoadedBack() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Any sync error fails the test with the error's text.
        val noError = object : SyncErrorListener { override fun onSyncError(exceptionString: String, errorCode: Int, exception: Exception?) = throw AssertionError(exceptionString) }
        val signIn = object : SignInListener { override fun onConnected() {}; override fun onDisconnected() {}; override fun onError(exceptionString: String) {} }
        val manager = GameServicesManager(activity, noError, signIn, "CloudSave", storage)
        val intent = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signInIntent
        // Signs in by passing the intent's account straight to onConnected2, with no sign-in
        // screen shown.
        manager.onConnected2(GoogleSignIn.getSignedInAccountFromIntent(activity, intent).result, false)
        assertTrue(manager.isSignedIn())

        // The updateUUID names another device, so this save counts as made elsewhere.
        val saved = JSONObject().put("updateTime", 1700000000L).put("updateUUID", "other-device").put("PrDC", 42)
        val latch = CountDownLatch(1)
        // The await below returns true only if the manager counts this latch down within 10
        // seconds. cloudSaveResult then tells whether the write succeeded.
        manager.saveLatch = latch
        assertTrue(manager.saveToCloud2(saved.toString()))
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertTrue(manager.cloudSaveResult)
        // Marks upload processing as done by hand, ahead of the sync.
        manager.uploadLatch.setProcessing2(false)

        // Saved by another device: the player is asked which data to keep, and sees the cloud's.
        manager.syncWithCloud2(true)
        // single() fails if the dialog came up zero times or several times.
        assertEquals(saved.toString(), conflicts.single().toString())
    }
}
