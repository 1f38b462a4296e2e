package app.billing

import android.app.Activity
import app.property.IapProduct
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.talderix.easysudokupro.core.App
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingControllerTest {
    private val bought = ArrayList<IapProduct>()
    private val errors = ArrayList<String>()

    private fun purchase(orderId: String) = Purchase(JSONObject().put("orderId", orderId)
        .put("productId", IapProduct.JEWEL_A_PACK.sku).put("purchaseToken", "t").toString(), "")

    @Test
    fun aConsumedPurchaseIsCreditedOnlyWithAValidOrderId() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val controller = BillingController(activity, object : BillingController.BillingListener {
            override fun setProcessing(inProcess: Boolean) {}
            override fun showError(error: String) { errors.add(error) }
            override fun onItemPurchased(purchasedItem: IapProduct) { bought.add(purchasedItem) }
        })
        val wallet = App.instance.propertyData
        val before = wallet.jewels
        val ok = BillingResult.newBuilder().build()

        controller.repository.listener.onPurchaseCompleted(ok, purchase("XYZ.1"))
        assertEquals(before, wallet.jewels)
        assertEquals(1, errors.size)

        controller.repository.listener.onPurchaseCompleted(ok, purchase("GPA.1234-5678-9012"))
        assertEquals(before + IapProduct.JEWEL_A_PACK.jewelAmount, wallet.jewels)
        assertEquals(listOf(IapProduct.JEWEL_A_PACK), bought)
    }
}
