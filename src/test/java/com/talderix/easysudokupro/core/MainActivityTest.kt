package com.talderix.easysudokupro.core

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games
import com.google.android.gms.games.SnapshotsClient
import examplehosts.ExampleHostsServer
import game.services.sync.GameServicesManager
import games.SyncMethod
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun theCloudsDataReplacesTheDevicesWhenThePlayerPicksItInTheConflict() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val storage = activity.gameServices.storage!!
        val json = storage.createLocalData(false, "other-device")!!.container
            .put("updateTime", 1700000000L).put("PrDE", 777)
        activity.onSync(SyncMethod.CLOUD_TO_LOCAL, storage.parseCloudData(json))

        assertEquals(777, App.instance.propertyData.jewels)
        assertEquals(1700000000L, GameServicesManager.GpgsPrefs.loadLong(activity, "updateTime", 0L))
        assertEquals("other-device", GameServicesManager.GpgsPrefs.loadString(activity, "updateUUID", null))
    }

    @Test
    fun theDevicesDataIsSavedToTheCloudWithTheServersTimeWhenThePlayerPicksIt() {
        ExampleHostsServer().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val games = activity.gameServices
            games.onConnected2(GoogleSignIn.getSignedInAccountFromIntent(activity, games.signInClient.signInIntent).result, false)
            val now = System.currentTimeMillis() / 1000
            App.instance.propertyData.addJewels(false, 3)
            val jewels = App.instance.propertyData.jewels

            activity.onSync(SyncMethod.LOCAL_TO_CLOUD, games.storage!!.createLocalData(false, "unused")!!)
            val end = System.currentTimeMillis() + 20_000
            while (GameServicesManager.GpgsPrefs.loadLong(activity, "SYNCED_TIME_STAMP", 0L) == 0L && System.currentTimeMillis() < end) Thread.sleep(50)
            val updateTime = GameServicesManager.GpgsPrefs.loadLong(activity, "updateTime", 0L)
            assertTrue(updateTime in now..now + 30)

            // The saved game now holds this device's data under the server's time.
            val saved = Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)!!)
                .open(games.syncKey, false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).result.data!!
            val cloud = JSONObject(String(saved.snapshotContents.readFully()))
            assertEquals(updateTime, cloud.getLong("updateTime"))
            assertEquals(jewels, cloud.getInt("PrDE"))
        }
    }
}
