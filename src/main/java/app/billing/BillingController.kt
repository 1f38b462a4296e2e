/*
 * Connects the app's purchase flow to a BillingRepository. The constructor builds the repository
 * with a PurchaseHandler whose callbacks turn billing results into stored entitlements, listener
 * calls and log or crash reports. Once setup succeeds, onSetupFinished requests INAPP details for
 * every IapProduct sku and then asks the repository to query existing purchases. Non-consumable
 * results grant only REMOVE_ADS, and completed consumable purchases credit jewels. describeResult
 * formats the response code for every message and, when the user has cancelled, also updates the
 * stored ad tier.
 */
package app.billing

import android.app.Activity
import app.log.LogLevel
import app.property.IabTier
import app.property.IapProduct
import app.screen.AdsManager
import billing.BillingRepository
import billing.PurchaseHandler
import com.talderix.FirebaseLog
import com.talderix.FirebaseToken
import com.talderix.MyException
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.AnalyticsEvent
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.Native
import com.talderix.firebase.AppLogger
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import app.logging.LoggerHolder
import app.util.DateFormatter
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * The activity is used only inside the handler callbacks, to load localized strings. The listener
 * receives the processing flag, error text and the purchased product.
 */
class BillingController(activity: Activity, val listener: BillingListener) {
    interface BillingListener {
        fun setProcessing(inProcess: Boolean)
        fun showError(error: String)
        fun onItemPurchased(purchasedItem: IapProduct)
    }

    /**
     * Public and mutable, keyed by string; nothing in this class writes to it.
     */
    val skuDetails: MutableMap<String, SkuDetails> = HashMap()

    /**
     * Built during construction, so the public key is fetched from Native and the handler is
     * registered before any other member of this class runs.
     */
    val repository: BillingRepository = BillingRepository(
        application = App.instance,
        BASE_64_ENCODED_PUBLIC_KEY = Native.getInstance(App.instance).publicKey(App.instance),
        listener = object : PurchaseHandler {
            // functions for: Access on Purchase Result Callbacks
            override fun disburseNonConsumableEntitlement(billingResult: BillingResult, purchase: Purchase) {
                // Non-consumable path: only REMOVE_ADS succeeds and returns early, so every case
                // that falls through is a failure that is shown to the user and reported.
                val orderId = purchase.orderId
                val sku = purchase.sku
                val purchaseToken = purchase.purchaseToken
                val responseCode = billingResult.responseCode
                var isSuccess = true
                var errorMsg = DateFormatter.RESPONSE_FOR_2_PREFIX
                val purchaseMsg = buildString {
                    append(describeResult(billingResult))
                    append(" PurchaseInfo:{orderId:$orderId, sku:$sku, purchaseToken:$purchaseToken}")
                    append(billingResult.debugMessage)
                }

                // The id must be "GPA." followed by 10 to 100 digits or hyphens; for example
                // "GPA.1234-5678" has only 9 after the dot and is rejected. A null orderId makes
                // the safe call yield null, which is not equal to false, so it goes on to the
                // response-code check.
                if (orderId?.matches("GPA\\.[0-9-]{10,100}".toRegex()) == false) {
                    isSuccess = false
                    errorMsg += "response:11 INVALID_ORDER"
                    AppLogger.reportFatal(MyException("InvalidOrderId", purchaseMsg))
                } else if (responseCode == BillingClient.BillingResponseCode.OK) {
                    val iabItem = IapProduct.findBySku(sku)
                    // The early return skips the error display and the final report, and those
                    // apply only to failures.
                    if (iabItem == IapProduct.REMOVE_ADS) {
                        // update purchase state
                        App.instance.propertyData.adsReady = true
                        App.instance.propertyData.removeAds = true
                        App.instance.propertyData.saveData()
                        listener.onItemPurchased(iabItem)
                        log("onNonConsumableEntitlement REMOVE_ADS SUCCESS END. $purchaseMsg")
                        return
                    } else if (iabItem != null) {
                        errorMsg += "response:13 INVALID_NON_CONSUME"
                        val exc = MyException("IABItem invalid Consume on nonConsume $purchaseMsg")
                        AppLogger.log2(LogLevel.INFO, "CrashCompensation", "%%% IABItem invalid Consume on nonConsume  %%%")
                        AppLogger.log2(LogLevel.INFO, "CrashCompensation", DateFormatter.stackTrace(exc).take(1000))
                        AppLogger.log2(
                            LogLevel.INFO,
                            "ReportCrash",
                            FirebaseToken("", FirebaseToken.withCode("Paste this Token to list.", 1103), "").value
                        )
                        AppLogger.reportFatal(exc)
                        AppLogger.crashReported = true
                    } else {
                        errorMsg += "response:12 IAB_ITEM_NULL"
                        val exc = MyException("IABItem null $purchaseMsg")
                        AppLogger.log2(LogLevel.INFO, "CrashCompensation", "%%% IABItem null %%%")
                        AppLogger.log2(LogLevel.INFO, "CrashCompensation", DateFormatter.stackTrace(exc).take(1000))
                        AppLogger.log2(
                            LogLevel.INFO,
                            "ReportCrash",
                            FirebaseToken("", FirebaseToken.withCode("Paste this Token to list.", 1103), "").value
                        )
                        AppLogger.reportFatal(exc)
                        AppLogger.crashReported = true
                    }
                    // Reached by both inner failure branches; only REMOVE_ADS avoids it, because
                    // that branch returns.
                    isSuccess = false
                } else {
                    errorMsg += describeResult(billingResult)
                    isSuccess = false
                }

                // The regex is checked again to choose the report type. An invalid order id has
                // already been reported, so it is reported twice: first as MyException, then as a
                // FirebaseToken.
                val exc = if (orderId?.matches("GPA\\.[0-9-]{10,100}".toRegex()) == false) {
                    FirebaseToken("onNonConsumableEntitlement INVALID ORDER_ID.", purchaseMsg)
                } else if (!isSuccess) {
                    MyException("onNonConsumableEntitlement FAILURE END. ", purchaseMsg)
                } else null

                if (!isSuccess) {
                    // show error
                    errorMsg = activity.getString(R.string.app_unknown_error_please_contact) + errorMsg
                    listener.showError(errorMsg)
                    log("onNonConsumableEntitlement $errorMsg")
                }
                if (exc != null) AppLogger.reportFatal(exc)
            }

            // Consumable path: any known product credits its jewelAmount. The finally block clears
            // the listener's processing flag even if a step throws.
            override fun onPurchaseCompleted(billingResult: BillingResult, purchase: Purchase) {
                try {
                    val orderId = purchase.orderId
                    val sku = purchase.sku
                    val purchaseToken = purchase.purchaseToken
                    val responseCode = billingResult.responseCode
                    var isSuccess = true
                    var errorMsg = DateFormatter.RESPONSE_FOR_2_PREFIX
                    val purchaseMsg = buildString {
                        append(describeResult(billingResult))
                        append(" PurchaseInfo:{orderId:$orderId, sku:$sku, purchaseToken:$purchaseToken}")
                        append(billingResult.debugMessage)
                    }

                    if (orderId?.matches("GPA\\.[0-9-]{10,100}".toRegex()) == false) {
                        isSuccess = false
                        errorMsg += "response:11 INVALID_ORDER"
                        AppLogger.reportFatal(MyException("InvalidOrderId", purchaseMsg))
                    } else if (responseCode == BillingClient.BillingResponseCode.OK) {
                        val iabItem = IapProduct.findBySku(sku)
                        if (iabItem != null) {
                            // update purchase state
                            App.instance.propertyData.addJewels(true, iabItem.jewelAmount)
                            listener.onItemPurchased(iabItem)
                            logIabEvent("ConsumeFinished", iabItem)
                        } else {
                            errorMsg += "response:12 IAB_ITEM_NULL"
                            val exc = MyException("IABItem null $purchaseMsg")
                            AppLogger.log2(LogLevel.INFO, "CrashCompensation", "%%% IABItem null %%%")
                            AppLogger.log2(LogLevel.INFO, "CrashCompensation", DateFormatter.stackTrace(exc).take(1000))
                            AppLogger.log2(
                                LogLevel.INFO,
                                "ReportCrash",
                                FirebaseToken("", FirebaseToken.withCode("Paste this Token to list.", 1103), "").value
                            )
                            AppLogger.reportFatal(exc)
                            AppLogger.crashReported = true
                            isSuccess = false
                        }
                    } else {
                        errorMsg += describeResult(billingResult)
                        isSuccess = false
                    }

                    // This value is never null, so reportFatal at the end runs on success as well,
                    // with a FirebaseLog record.
                    val exc = if (orderId?.matches("GPA\\.[0-9-]{10,100}".toRegex()) == false) {
                        FirebaseToken("onConsumeFinished INVALID ORDER_ID.", purchaseMsg)
                    } else if (isSuccess) {
                        FirebaseLog("onConsumeFinished SUCCESS END. ", purchaseMsg)
                    } else {
                        MyException("onConsumeFinished FAILURE END. ", purchaseMsg)
                    }

                    if (!isSuccess) {
                        // show error
                        errorMsg = activity.getString(R.string.app_unknown_error_please_contact) + errorMsg
                        listener.showError(errorMsg)
                        log("onConsumeFinished $errorMsg")
                    }

                    AppLogger.reportFatal(exc)
                } finally {
                    listener.setProcessing(false)
                }
            }

            // describeResult runs first and, for USER_CANCELED, may change and save the ad tier
            // before the error is shown.
            override fun onPurchaseFailed(billingResult: BillingResult) {
                // show error
                val err = describeResult(billingResult)
                val errorMsg = activity.getString(R.string.app_unknown_error_please_contact) + DateFormatter.RESPONSE_FOR_2_PREFIX + err
                listener.showError(errorMsg)
                listener.setProcessing(false)
                log("onPurchasesUpdateFailure $errorMsg")
            }

            // A pending purchase is not treated as an error: the message is passed to AdsManager,
            // the processing flag is cleared, and a single report is sent.
            override fun onPurchasePending(purchase: Purchase) {
                // show a toast about the pending purchase
                val pendingMsg: String = activity.getString(R.string.app_pending_purchase_toast, purchase.sku)
                AdsManager.showForPlacement(pendingMsg)
                listener.setProcessing(false)
                val e = FirebaseToken("PendingPurchase $purchase")
                AppLogger.reportSolo(e)
            }

            // Returns IapProduct.consumableSkus unchanged and logs them on each call.
            override fun getConsumableSkus(): Array<String> =
                IapProduct.consumableSkus
                    .also {
                        log("consumableSkus:${Arrays.toString(it)}")
                    }

            // Only OK starts the product and purchase queries; BILLING_UNAVAILABLE and every other
            // code only log the result.
            override fun onSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                when (responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        log("onBillingClientSetupFinished  Then call querySkuDetails")
                        val productIds = ArrayList<String>()
                        // Every IapProduct is requested as INAPP, REMOVE_ADS included.
                        for (element in IapProduct.values()) {
                            productIds.add(element.sku)
                        }
                        // The AcknowledgeListener receives this controller and the INAPP type.
                        val skuDetailsListener = AcknowledgeListener(this@BillingController, BillingClient.SkuType.INAPP)
                        val params = SkuDetailsParams.newBuilder()
                            .setSkusList(productIds)
                            .setType(BillingClient.SkuType.INAPP)
                            .build()
                        LoggerHolder.logger?.log(LogLevel.INFO, "BillingRepository", "querySkuDetailsAsync for ${BillingClient.SkuType.INAPP}")
                        // The details query is started before queryPurchasesAsync, but it is
                        // asynchronous, so the two results can arrive in either order.
                        repository.playStoreBillingClient.querySkuDetailsAsync(params, skuDetailsListener)
                        // ready to query purchases available to the app
                        repository.queryPurchasesAsync()
                    }
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                        log("onBillingClientSetupFinished ${describeResult(billingResult)} ${billingResult.debugMessage}")
                    }
                    else -> {
                        log("onBillingClientSetupFinished ${describeResult(billingResult)} ${billingResult.debugMessage}")
                    }
                }
            }
        }
    )

    /**
     * Tracks an IAB_Event for the given event name and item.
     */
    fun logIabEvent(eventName: String, iabItem: IapProduct) {
        // A LinkedHashMap keeps the insertion order. For eventName "ConsumeFinished" and sku X the
        // map is {Event: ConsumeFinished, Item: X, ConsumeFinishedItem: X}.
        val params: MutableMap<String, String> = LinkedHashMap()
        params["Event"] = eventName
        val itemName = iabItem.sku
        params["Item"] = itemName
        params[eventName + "Item"] = itemName
        // DO tracking IAB_Event
        var eventType = AnalyticsEvent.IAB_Event
        eventType.track(params)
    }

    /**
     * Builds "response:<code> <name>"; for example, USER_CANCELED gives "response:1
     * USER_CANCELED", and an unlisted code gives "response:N UNKNOWN_ERROR".
     */
    fun describeResult(billingResult: BillingResult): String {
        var responseDescription = "response:${billingResult.responseCode} "
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> responseDescription += "OK" // Success
            BillingClient.BillingResponseCode.USER_CANCELED -> responseDescription += "USER_CANCELED"
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> responseDescription += "SERVICE_UNAVAILABLE"
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> responseDescription += "BILLING_UNAVAILABLE"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> responseDescription += "ITEM_UNAVAILABLE"
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> responseDescription += "DEVELOPER_ERROR"
            BillingClient.BillingResponseCode.ERROR -> responseDescription += "ERROR"
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> responseDescription += "ITEM_ALREADY_OWNED"
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> responseDescription += "ITEM_NOT_OWNED"
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> responseDescription += "SERVICE_DISCONNECTED"
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> responseDescription += "FEATURE_NOT_SUPPORTED"
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> responseDescription += "SERVICE_TIMEOUT"
            else -> responseDescription += "UNKNOWN_ERROR"
        }

        // This is a side effect of a formatting call, so every caller that describes a cancelled
        // result triggers it, and some callers describe the same result more than once. Moving
        // ZERO to TRY is idempotent, so repeated calls leave the same state.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            val propertyData = App.instance.propertyData
            // The lock covers the check, the change and the save, so other code that locks the
            // same propertyData cannot interleave with them. The data is saved even when the tier
            // was not ZERO.
            synchronized(propertyData) {
                if (propertyData.adTier == IabTier.ZERO) {
                    // After canceled, change status from zero to try
                    propertyData.adTier = IabTier.TRY
                }
                propertyData.saveData()
            }
        }

        return responseDescription
    }

    /**
     * Every billing message goes to AppLogger at INFO level under the "BillingController" tag.
     */
    fun log(text: String) {
        AppLogger.log2(LogLevel.INFO, "BillingController", text)
    }
}
