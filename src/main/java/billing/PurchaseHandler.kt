/*
 * Callbacks BillingRepository drives: setup results, failed and pending purchases, and
 * getConsumableSkus, which decides whether each verified purchase is consumed or acknowledged.
 */
package billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

interface PurchaseHandler {
    fun onPurchaseCompleted(billingResult: BillingResult, purchase: Purchase)
    fun disburseNonConsumableEntitlement(billingResult: BillingResult, purchase: Purchase)
    fun onPurchaseFailed(billingResult: BillingResult)
    fun onPurchasePending(purchase: Purchase)
    fun getConsumableSkus(): Array<String>
    fun onSetupFinished(billingResult: BillingResult)
}
