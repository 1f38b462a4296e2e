/*
 * Starts the real MainActivity under Robolectric and adds two jewel-pack purchases to the billing
 * client's owned list, one with an empty signature and one with a signature the game's key did not
 * produce. After a pause and resume, which makes the activity check owned purchases, the test
 * verifies that neither purchase reaches the wallet and that both are still listed as owned.
 */
package app.billing

import android.os.Looper
import app.property.IapProduct
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingControllerTest {
    @Test
    fun purchasesTheStoreHoldsAreRefusedWithTheGamesOwnKey() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val wallet = App.instance.propertyData
        val before = wallet.jewels
        // The stand-in store is set to own two jewel packs, one unsigned and one with a made-up signature.
        val owned = controller.get().billingController.repository.playStoreBillingClient.ownedPurchases[BillingClient.SkuType.INAPP]!!
        // Each pair is a purchase token and the signature attached to it.
        for ((token, signature) in listOf("t1" to "", "t2" to "c2lnbmF0dXJl")) {
            owned.add(Purchase(JSONObject().put("orderId", "GPA.1234-5678-9012").put("productId", IapProduct.JEWEL_A_PACK.sku)
                .put("purchaseToken", token).toString(), signature))
        }

        // The activity picks up owned purchases when it resumes.
        controller.pause().resume()
        // Billing results arrive asynchronously, so the looper is idled fifty times, about one
        // second in all, before checking.
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(before, wallet.jewels)
        // Both purchases are still owned, so neither was removed from the list after being
        // refused.
        assertEquals(2, owned.size)
    }
}
