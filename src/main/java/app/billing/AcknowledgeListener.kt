/*
 * One class serves as two billing listeners. It stores its constructor arguments as Any and casts
 * them back in whichever callback fires, so the callback that doesn't match the constructor used
 * would fail its cast. A details answer is ignored unless its code is OK. Otherwise each SKU
 * overwrites its map entry and the matching product's price text.
 */
package app.billing

import app.log.LogLevel
import app.logging.LoggerHolder
import app.property.IapProduct
import billing.BillingRepository
import billing.DisburseNonConsumableEntitlement
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Two billing answers, told apart by the constructor: an acknowledged purchase is handed to the
 * repository's listener; a list of product details fills the controller's map and the price texts.
 */
class AcknowledgeListener private constructor(private val first: Any, private val second: Any) :
    AcknowledgePurchaseResponseListener, SkuDetailsResponseListener {

    /**
     * For onAcknowledgePurchaseResponse: first holds the repository, second holds the purchase.
     */
    constructor(repository: BillingRepository, purchase: Purchase) : this(repository as Any, purchase as Any)

    /**
     * For onSkuDetailsResponse: first holds the controller, second holds the SKU type, which is
     * used only in the log line.
     */
    constructor(controller: BillingController, skuType: String) : this(controller as Any, skuType as Any)

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        // The result is passed on whatever its response code.
        DisburseNonConsumableEntitlement(first as BillingRepository, billingResult, second as Purchase).run()
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        val controller = first as BillingController
        LoggerHolder.logger?.log(LogLevel.INFO, "BillingRepository",
            "onSkuDetailsResponse $second code:${billingResult.responseCode} ${skuDetailsList?.size}")
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        skuDetailsList?.forEach { details ->
            controller.skuDetails[details.sku] = details
            // A SKU that no IapProduct matches is still stored in the map but sets no price.
            IapProduct.findBySku(details.sku)?.priceText = details.price
        }
    }
}
