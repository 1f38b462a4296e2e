/*
 * Checks that a purchase attempt, on a billing client whose store answers unpaid, reaches the
 * handler as a failure after setup succeeded. The repository is both the client's purchases
 * listener and its connection listener, and the handler turns each callback into a line in events.
 * The assertion compares that ordered trail, so startConnection must run before launchBillingFlow.
 */
package billing

import android.app.Application
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingRepositoryTest {
    /**
     * Copy-on-write, so callbacks on any thread can append while the test reads; the order of
     * adding is the order asserted.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val handler = object : PurchaseHandler {
        override fun onPurchaseCompleted(billingResult: BillingResult, purchase: Purchase) { events.add("credit ${purchase.sku} ${billingResult.responseCode}") }
        override fun disburseNonConsumableEntitlement(billingResult: BillingResult, purchase: Purchase) { events.add("grant ${purchase.sku}") }
        override fun onPurchaseFailed(billingResult: BillingResult) { events.add("failed ${billingResult.responseCode}") }
        override fun onPurchasePending(purchase: Purchase) { events.add("pending ${purchase.sku}") }
        override fun getConsumableSkus() = arrayOf("jewel.a_pack")
        override fun onSetupFinished(billingResult: BillingResult) { events.add("setup ${billingResult.responseCode}") }
    }

    @Test
    fun theStoreAnswersUnpaidAndAFailureReachesTheHandler() {
        val app = RuntimeEnvironment.getApplication()
        val repository = BillingRepository(app, "", handler)
        val client = BillingClient.newBuilder(app).setListener(repository).build()
        repository.playStoreBillingClient = client
        // The client calls onBillingSetupFinished with OK (0) before this returns, which gives the
        // first entry, "setup 0".
        client.startConnection(repository)
        client.launchBillingFlow(org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).get(),
            com.android.billingclient.api.BillingFlowParams.newBuilder().build())
        // BILLING_UNAVAILABLE is 3, so the trail must read "setup 0" then "failed 3", with no
        // credit, grant or pending entry.
        assertEquals(listOf("setup 0", "failed ${BillingClient.BillingResponseCode.BILLING_UNAVAILABLE}"), events)
    }
}
