package com.talderix.easysudokupro.core

import game.services.sync.GameServicesManager
import games.SyncMethod
import org.junit.Assert.assertEquals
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
}
