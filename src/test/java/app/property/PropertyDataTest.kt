/*
 * Tests the wallet in PropertyData: the heart refill timing, jewel spending and the ad stop that
 * survive reopening, the ad stop being shortened when the clock runs back, and recovery when its
 * table holds two rows. Each reopening builds a new PropertyData over the same database, after
 * flush has waited out the queued writes.
 */
package app.property

import com.talderix.easysudokupro.core.App
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PropertyDataTest {
    private val wallet = App.instance.propertyData

    /** Waits for the writes the wallet has queued. */
    private fun PropertyData.flush() = runBlocking(scope) {}

    @Test
    fun aHeartRefillsAfterThirtyMinutesAndNotBefore() {
        val now = System.currentTimeMillis()
        // Taking a heart 29 minutes ago leaves one minute to the 30-minute refill: 30 − 29 = 1
        // minute = 60 000 ms.
        wallet.consumeHeart(now - 29 * 60_000L)
        val status = wallet.getHeartStatus()
        assertEquals(4, status.count)
        // The upper bound leaves one second for the time taken between the two calls.
        assertTrue(status.nextRefillMillis in 60_000L..61_000L)
        // Backdating the refill time by a full 30 minutes brings the count back to 5.
        wallet.heartRefillTime = now - 30 * 60_000L
        assertEquals(5, wallet.getHeartStatus().count)
    }

    @Test
    fun jewelsSpentSurviveReopeningTheWallet() {
        val jewels = wallet.jewels
        // A price one jewel above the balance is refused.
        assertFalse(wallet.purchaseAdStop(1L, jewels + 1))
        assertTrue(wallet.purchaseAdStop(1L, 20))
        // Without waiting for the queued write, the reopened wallet could read the old balance.
        wallet.flush()
        val reopened = PropertyData()
        assertEquals(jewels - 20, reopened.jewels)
        assertEquals(wallet.adsStopUntil, reopened.adsStopUntil)
    }

    @Test
    fun windingTheClockBackShortensTheAdStop() {
        assertTrue(wallet.purchaseAdStop(1L, 20))
        val until = wallet.adsStopUntil
        // A start that lies two hours ahead of now shows that the clock has been moved back.
        wallet.adsStopStart = System.currentTimeMillis() + 2 * 3_600_000L
        wallet.verifyAdsStopTimeOnResume()
        // The end of the stop moves earlier by at least those two hours, with one second of slack.
        assertTrue(wallet.adsStopUntil <= until - 2 * 3_600_000L + 1_000L)
    }

    @Test
    fun aSecondRowMakesTheWalletStartAgainFromOneRow() {
        // The add is flushed before the second row goes in, so the first row is written first.
        wallet.addJewels(false, 5)
        wallet.flush()
        wallet.database.execSQL("insert into property_data_table (PrDD) values (5)")
        val reopened = PropertyData()
        reopened.database.rawQuery("select count(*) from property_data_table", null).use {
            it.moveToFirst()
            // Reopening leaves exactly one row in the table.
            assertEquals(1, it.getInt(0))
        }
        // The jewel count after reopening is 200, not the earlier balance plus 5.
        assertEquals(200, reopened.jewels)
    }
}
