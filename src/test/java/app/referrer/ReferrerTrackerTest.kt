/*
 * Tests ReferrerTracker with the install referrer client on a plain Application. request starts a
 * client connection whose callback writes to the tracker and to the "MyInstallReferrer"
 * preferences. The second case calls parseReferrer directly to show which query pairs are kept.
 */
package app.referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReferrerTrackerTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    private val stored = context.getSharedPreferences("MyInstallReferrer", Context.MODE_PRIVATE)

    /** The request ReferrerTracker makes while it knows no referrer, on the one tracker. */
    private fun request(tracker: ReferrerTracker) {
        val client = InstallReferrerClient.newBuilder(context).build()
        // The callback gets the tracker, the client, the preferences to write and the start time
        // in nanoseconds.
        client.startConnection(InstallReferrerCallback(tracker, client, stored, System.nanoTime()))
    }

    @Test
    fun onlyAPlayStoreInstallGetsAndStoresItsReferrer() {
        val tracker = ReferrerTracker.getInstance(context)
        // Cleared after getInstance, so the tracker starts from empty stored values.
        stored.edit().clear().commit()
        request(tracker)
        // With no install source set, nothing is stored as local.
        assertFalse(stored.getBoolean("local", false))

        // Setting the Play Store package as the installer is what lets the second request store
        // its referrer.
        shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")
        request(tracker)
        assertEquals(mapOf("utm_source" to "google-play", "utm_medium" to "organic"), tracker.referrerParams)
        assertTrue(stored.getBoolean("local", false))
        // The stored URL holds the same pairs that referrerParams holds, joined with & in that
        // order.
        assertEquals("utm_source=google-play&utm_medium=organic", stored.getString("referrerUrl", null))
    }

    @Test
    fun theReferrerKeepsOnlyThePairsAfterTheLastReferrerKey() {
        val tracker = ReferrerTracker.getInstance(context)
        // Only the pairs after "referrer=" count: id=9 is dropped, "bare" has no = and is dropped,
        // "y=z" keeps only y, and the later utm_source=w replaces x.
        tracker.parseReferrer("id=9&referrer=utm_source=x&bare&utm_medium=y=z&utm_source=w")
        assertEquals(mapOf("utm_source" to "w", "utm_medium" to "y"), tracker.referrerParams)
        // A null referrer clears the earlier pairs instead of leaving them.
        tracker.parseReferrer(null)
        assertEquals(emptyMap<String, String>(), tracker.referrerParams)
    }
}
