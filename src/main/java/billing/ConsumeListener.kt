package billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase

/**
 * Hands a consumed purchase to the repository's listener, which credits it.
 */
class ConsumeListener(private val repository: BillingRepository, private val purchase: Purchase) : ConsumeResponseListener {
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        repository.listener.onPurchaseCompleted(billingResult, purchase)
    }
}
