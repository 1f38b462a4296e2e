/*
 * Holds a repository, billing result and purchase, and on run() forwards the result and purchase
 * to the repository listener's disburseNonConsumableEntitlement.
 */
package billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

class DisburseNonConsumableEntitlement(private val repository: BillingRepository,
                                       private val billingResult: BillingResult,
                                       private val purchase: Purchase) {

    fun run() {
        repository.listener.disburseNonConsumableEntitlement(billingResult, purchase)
    }
}
