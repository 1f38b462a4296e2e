/*
 * Runs the main activity under Robolectric to check its language choice, the first reads of play
 * and puzzle data, and the cloud-save paths of a sync conflict. The conflict tests sign in through
 * signedIn and then drive GameServicesManager. onSync applies a pick directly, while
 * syncWithCloud2 raises the conflict dialog, which is answered by pressing its sprites and drawing
 * the dialog layer. An upload finishes off the test thread, so those tests poll the
 * SYNCED_TIME_STAMP preference for up to 20 seconds, and an ExampleHostsServer stays open around
 * them.
 */
package com.talderix.easysudokupro.core

import app.locale.Language
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.talderix.easysudokupro.R
import examplehosts.ExampleHostsServer
import game.services.sync.GameServicesManager
import games.SyncMethod
import glstub.StubGl10
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun theTextsAreReadInTheSavedLanguage() {
        // The language is stored under PrK1_A before launch, so the activity must read it while
        // setting up its resources. Both the activity's strings and the application's then resolve
        // to German.
        Pref.Companion.SettingStore.saveString(App.instance, "PrK1_A", "de")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("de", activity.getString(R.string.app_locale))
        assertEquals("de", App.instance.getString(R.string.app_locale))
    }

    @Test
    @Config(qualifiers = "fr")
    fun withNoSavedChoiceTheGameStartsInTheDevicesLanguage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Language.fr, activity._screenRender!!.language)
        assertEquals("fr", activity.getString(R.string.app_locale))
    }

    /** Right after launch the main thread gets the play and puzzle data as soon as they are open. */
    @Test
    fun thePlayAndPuzzleDataAreReadyRightAfterLaunch() {
        // Times only the first reads of both properties on the test thread. Dividing by 1000000
        // turns nanoseconds into milliseconds, and the bound is 1500 ms.
        val start = System.nanoTime()
        App.instance.playData
        App.instance.puzzleData
        assertTrue((System.nanoTime() - start) / 1000000 < 1500)
    }

    @Test
    fun theCloudsDataReplacesTheDevicesWhenThePlayerPicksItInTheConflict() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val storage = activity.gameServices.storage!!
        // Builds the cloud copy from this device's own data, then overrides updateTime, the owner
        // UUID and PrDE, so each assertion can tell the cloud's value from the local one.
        val json = storage.createLocalData(false, "other-device")!!.container
            .put("updateTime", 1700000000L).put("PrDE", 777)
        // CLOUD_TO_LOCAL is the player's pick. The jewel count and both sync preferences must then
        // carry the cloud's values.
        activity.onSync(SyncMethod.CLOUD_TO_LOCAL, storage.parseCloudData(json))

        assertEquals(777, App.instance.propertyData.jewels)
        assertEquals(1700000000L, GameServicesManager.GpgsPrefs.loadLong(activity, "updateTime", 0L))
        assertEquals("other-device", GameServicesManager.GpgsPrefs.loadString(activity, "updateUUID", null))
    }

    /** The main activity, signed in to Play Games through the sign-in intent's result. */
    private fun signedIn(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val games = activity.gameServices
        // Passes the account from the sign-in intent straight to onConnected2, with no sign-in
        // screen shown.
        games.onConnected2(GoogleSignIn.getSignedInAccountFromIntent(activity, games.signInClient.signInIntent).result, false)
        return activity
    }

    @Test
    fun theDevicesDataIsSavedToTheCloudWithTheServersTimeWhenThePlayerPicksIt() {
        ExampleHostsServer().use {
            val activity = signedIn()
            val games = activity.gameServices
            // Seconds, which is how updateTime is compared below.
            val now = System.currentTimeMillis() / 1000
            // Changing the jewels first makes the uploaded count this test's own, not whatever was
            // there before.
            App.instance.propertyData.addJewels(false, 3)
            val jewels = App.instance.propertyData.jewels

            activity.onSync(SyncMethod.LOCAL_TO_CLOUD, games.storage!!.createLocalData(false, "unused")!!)
            val end = System.currentTimeMillis() + 20_000
            // SYNCED_TIME_STAMP leaves 0 once the upload ends. Polling it every 50 ms, for at most
            // 20 s, waits for the save.
            while (GameServicesManager.GpgsPrefs.loadLong(activity, "SYNCED_TIME_STAMP", 0L) == 0L && System.currentTimeMillis() < end) Thread.sleep(50)
            val updateTime = GameServicesManager.GpgsPrefs.loadLong(activity, "updateTime", 0L)
            // For example, a clock reading of 1700000000 accepts an updateTime from 1700000000 to
            // 1700000030. The saved time must therefore come from a clock within 30 seconds after
            // this one.
            assertTrue(updateTime in now..now + 30)

            // The saved game now holds this device's data under the server's time.
            val saved = Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)!!)
                .open(games.syncKey, false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).result.data!!
            // Reading the snapshot back through the Games client shows the save reached the
            // snapshot store, not only the local preferences.
            val cloud = JSONObject(String(saved.snapshotContents.readFully()))
            assertEquals(updateTime, cloud.getLong("updateTime"))
            assertEquals(jewels, cloud.getInt("PrDE"))
        }
    }

    @Test
    fun eachAnswerOfTheConflictDialogIsTappedAndLeavesTheGameUnlocked() {
        ExampleHostsServer().use {
            val activity = signedIn()
            val games = activity.gameServices
            val render = activity._screenRender!!
            val dialogs = render.dialogScreen
            val cloud = dialogs.syncCloudDialog
            val gl = StubGl10().gl
            // Presses the sprite, then draws the dialog layer 100 times so the press can take
            // effect.
            fun tap(d: app.ui.GlTouchTarget, b: app.sprite.BaseSprite) { d.pressSprite(b); repeat(100) { dialogs.draw(gl) } }
            val snapshots = Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)!!)
            // One round for each answer: not now, keep this device's data, take the cloud's.
            for ((i, answer) in listOf(cloud.notNowButton, cloud.localToCloudButton, cloud.cloudToLocalButton).withIndex()) {
                // Another device saves, then this one syncs: the player is asked, with the screen unlocked.
                val snapshot = snapshots.open(games.syncKey, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).result.data!!
                // Each round writes a different UUID (device0, device1, device2) with a fixed
                // updateTime. This marks the snapshot as saved elsewhere, so syncWithCloud2 asks
                // the player.
                snapshot.snapshotContents.writeBytes(games.storage!!.createLocalData(false, "device$i")!!.container.put("updateTime", 1700000000L).toString().toByteArray())
                snapshots.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE)
                games.syncWithCloud2(true)
                assertTrue(cloud.isShowing && !render.isScreenLocked)
                tap(cloud, answer)
                tap(cloud, cloud.okButton)
                // Only the two answers that choose data bring up the confirmation dialog.
                if (answer != cloud.notNowButton) tap(dialogs.syncConfirmDialog, dialogs.syncConfirmDialog.okButton)
                val end = System.currentTimeMillis() + 20_000
                // Only the upload round waits. Index 1 is the first upload, so SYNCED_TIME_STAMP
                // is still 0 when it starts. For the other answers the condition is false at once.
                while (answer == cloud.localToCloudButton && GameServicesManager.GpgsPrefs.loadLong(activity, "SYNCED_TIME_STAMP", 0L) == 0L && System.currentTimeMillis() < end) Thread.sleep(50)
                ShadowLooper.idleMainLooper()
                // Each round must end with the dialog closed and the lock released, because the
                // next round asserts an unlocked screen as soon as it syncs.
                assertFalse(cloud.isShowing || render.isScreenLocked)
            }
        }
    }
}
