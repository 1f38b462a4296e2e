package billing

import android.app.Application
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingRepositoryTest {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
    private val events = CopyOnWriteArrayList<String>()
    private val handler = object : PurchaseHandler {
        override fun onPurchaseCompleted(billingResult: BillingResult, purchase: Purchase) { events.add("credit ${purchase.sku} ${billingResult.responseCode}") }
        override fun disburseNonConsumableEntitlement(billingResult: BillingResult, purchase: Purchase) { events.add("grant ${purchase.sku}") }
        override fun onPurchaseFailed(billingResult: BillingResult) { events.add("failed ${billingResult.responseCode}") }
        override fun onPurchasePending(purchase: Purchase) { events.add("pending ${purchase.sku}") }
        override fun getConsumableSkus() = arrayOf("jewel.a_pack")
        override fun onSetupFinished(billingResult: BillingResult) { events.add("setup ${billingResult.responseCode}") }
    }

    /** A purchase as the store would sign it; [signer] signs, so another key makes a forged one. */
    private fun purchase(sku: String, token: String, state: Int = 0, signer: java.security.PrivateKey = keys.private): Purchase {
        val json = JSONObject().put("orderId", "GPA.1234-5678-9012").put("productId", sku).put("purchaseToken", token).put("purchaseState", state).toString()
        val sig = Signature.getInstance("SHA1withRSA").apply { initSign(signer); update(json.toByteArray()) }.sign()
        return Purchase(json, Base64.encodeToString(sig, Base64.DEFAULT))
    }

    @Test
    fun ownedPurchasesAreConsumedOrGrantedOnlyWithAValidSignature() {
        val app = RuntimeEnvironment.getApplication()
        val repository = BillingRepository(app, Base64.encodeToString(keys.public.encoded, Base64.DEFAULT), handler)
        val client = BillingClient.newBuilder(app).setListener(repository).enablePendingPurchases().build()
        repository.playStoreBillingClient = client
        client.startConnection(repository)
        val forger = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair().private
        client.ownedPurchases[BillingClient.SkuType.INAPP]!!.addAll(listOf(
            purchase("jewel.a_pack", "t1"), purchase("jewel.a_pack", "t2", signer = forger),
            purchase("remove_ads", "t3"), purchase("jewel.a_pack", "t4", state = 4)))

        repository.queryPurchasesAsync()
        val end = System.currentTimeMillis() + 5000
        while (events.size < 4 && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(100)
        assertEquals(setOf("setup 0", "credit jewel.a_pack 0", "grant remove_ads", "pending jewel.a_pack"), events.toSet())
        assertEquals(4, events.size)
    }

    @Test
    fun theStoreAnswersUnpaidAndAFailureReachesTheHandler() {
        val app = RuntimeEnvironment.getApplication()
        val repository = BillingRepository(app, "", handler)
        val client = BillingClient.newBuilder(app).setListener(repository).build()
        repository.playStoreBillingClient = client
        client.startConnection(repository)
        client.launchBillingFlow(org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).get(),
            com.android.billingclient.api.BillingFlowParams.newBuilder().build())
        assertEquals(listOf("setup 0", "failed ${BillingClient.BillingResponseCode.BILLING_UNAVAILABLE}"), events)
    }
}
