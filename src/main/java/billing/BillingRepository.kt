/*
 * Connects to Google Play Billing, forwards setup and purchase-flow results to a PurchaseHandler,
 * and on request processes owned in-app and subscription purchases. queryPurchasesAsync gathers
 * both kinds and keeps purchased items whose RSA signature checks against the supplied Base64 key.
 * It reports pending items, consumes purchases whose SKU the handler lists as consumable, and
 * acknowledges the rest through ConsumeListener or AcknowledgeListener. playStoreBillingClient
 * must be assigned before any connect or query call. A disconnect, whether signalled by the
 * service or seen in a result code, leads back to connectToPlayBillingService.
 */
package billing

import android.app.Application
import android.text.TextUtils
import android.util.Base64
import app.logging.LoggerHolder
import app.log.LogLevel
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import app.billing.AcknowledgeListener
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.ArrayList
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * BASE_64_ENCODED_PUBLIC_KEY is read by isSignatureValid for every purchased item; if it is empty,
 * every purchase fails verification and nothing is consumed or acknowledged.
 */
class BillingRepository(
        val application: Application,
        val BASE_64_ENCODED_PUBLIC_KEY: String,
        val listener: PurchaseHandler)
    : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Being lateinit, reading it before assignment throws UninitializedPropertyAccessException, so
     * it must be set before connectToPlayBillingService or queryPurchasesAsync runs.
     */
    lateinit var playStoreBillingClient: BillingClient

    /* Called by Google Play when the purchases have been updated,
    ** e.g. after the purchase flow or when an error occurred.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        LoggerHolder.logger?.log(LogLevel.INFO, TAG, "onPurchasesUpdated code:${billingResult.responseCode} ${billingResult.debugMessage}")

        // The purchases list is not read in any branch; owned purchases are processed only through
        // queryPurchasesAsync. User cancellation and every code not listed go to onPurchaseFailed.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                LoggerHolder.logger?.log(LogLevel.INFO, TAG, "onPurchasesUpdated BillingResponseCode.OK. queryPurchaseAsync will be called onResume")
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                LoggerHolder.logger?.log(LogLevel.INFO, TAG, "onPurchasesUpdated ITEM_ALREADY_OWNED call queryPurchasesAsync()")
                // Re-querying lets an already held purchase that was never consumed or
                // acknowledged be processed.
                queryPurchasesAsync()
            }

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // This only reconnects; the purchase attempt is neither retried nor reported to
                // the listener.
                connectToPlayBillingService()
            }

            else -> {
                listener.onPurchaseFailed(billingResult)
            }
        }
    }

    /*
       Called when the connection to the BillingService is lost; reconnects.
     */
    override fun onBillingServiceDisconnected() {
        LoggerHolder.logger?.log(LogLevel.INFO, TAG, "onBillingServiceDisconnected")
        connectToPlayBillingService()
    }

    /* Connects to the Google Play Billing Client Service via
    ** billingClient.startConnection(this)
     */
    fun connectToPlayBillingService() {
        // Each call builds a new scope on the IO dispatcher that is neither kept nor cancelled;
        // the isReady check skips startConnection when the client already reports ready.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            LoggerHolder.logger?.log(LogLevel.INFO, TAG, "connectToPlayBillingService ${Thread.currentThread()}")

            if (!playStoreBillingClient.isReady) {
                playStoreBillingClient.startConnection(this@BillingRepository)
            }
        }
    }

    /**
     * Every setup result, success or error, is forwarded unchanged; nothing is retried here on
     * failure.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        listener.onSetupFinished(billingResult)
    }

    /*
        Queries the owned purchases, verifies their signatures and then
        consumes the consumables and acknowledges the non-consumables.
     */
    fun queryPurchasesAsync() {
        // The work runs on an IO thread because queryPurchases returns its result synchronously;
        // the consume and acknowledge calls at the end return at once and report through their
        // listeners.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val time = System.nanoTime()

            LoggerHolder.logger?.log(LogLevel.INFO, TAG, "queryPurchasesAsync called ${Thread.currentThread()}")

            // Using a set means a Purchase equal to one already collected is kept only once.
            val purchases = HashSet<Purchase>()

            val inAppPurchaseResult: Purchase.PurchasesResult =
                playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
            LoggerHolder.logger?.log(LogLevel.INFO, TAG, "queryPurchasesAsync INAPP results: ${inAppPurchaseResult.purchasesList?.size}")
            inAppPurchaseResult.purchasesList?.apply { purchases.addAll(this)  }

            // When the feature check fails, including on a disconnect, only INAPP purchases are
            // processed in this pass.
            if (isSubscriptionSupported()) {
                val subscriptionResult: Purchase.PurchasesResult =
                    playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
                subscriptionResult.purchasesList?.apply { purchases.addAll(this) }
                LoggerHolder.logger?.log(LogLevel.INFO, TAG, "queryPurchasesAsync SUBS results: ${subscriptionResult.purchasesList?.size}")
            }

            LoggerHolder.logger?.log(LogLevel.INFO, TAG, "processPurchases called")
            // newBatch ends up holding only PURCHASED items with a valid signature; the capacity
            // is just a sizing hint.
            val newBatch = HashSet<Purchase>(purchases.size)
            LoggerHolder.logger?.log(LogLevel.INFO, TAG, "processPurchases newBatch content $purchases")
            for (purchase in purchases) {
                // States other than PURCHASED and PENDING match no branch and are dropped; pending
                // purchases are reported but never consumed or acknowledged here.
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        // A failed signature check drops the purchase without notifying the
                        // listener.
                        if (isSignatureValid(BASE_64_ENCODED_PUBLIC_KEY, purchase.originalJson, purchase.signature)) {
                            newBatch.add(purchase)
                        }
                    }
                    Purchase.PurchaseState.PENDING -> {
                        LoggerHolder.logger?.log(LogLevel.INFO, TAG, "Received a pending purchase of SKU: ${purchase.sku}")
                        // Notify the listener about pending purchases.
                        listener.onPurchasePending(purchase)
                    }
                }
            }

            val consumables = ArrayList<Purchase>()
            val nonConsumables = ArrayList<Purchase>()

            //Segregate them
            for (purchase in newBatch) {
                // getConsumableSkus is called once per verified purchase; a SKU not in that array
                // is acknowledged rather than consumed.
                if (listener.getConsumableSkus().contains(purchase.sku)) {
                    consumables.add(purchase)
                } else {
                    nonConsumables.add(purchase)
                }
            }

            LoggerHolder.logger?.log(LogLevel.INFO, TAG, "processPurchases consumables content $consumables")
            LoggerHolder.logger?.log(LogLevel.INFO, TAG, "processPurchases non-consumables content $nonConsumables")

            //Consume the consumable purchases
            LoggerHolder.logger?.log(LogLevel.INFO, TAG, "handleConsumablePurchasesAsync called")
            for (it in consumables) {
                LoggerHolder.logger?.log(LogLevel.INFO, TAG, "handleConsumablePurchasesAsync foreach it is $it")

                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(it.purchaseToken)
                    .build()
                // Consuming lets the same SKU be bought again; each call gets its own
                // ConsumeListener holding this repository and the purchase.
                playStoreBillingClient.consumeAsync(consumeParams, ConsumeListener(this@BillingRepository, it))
            }

            //Acknowledge the non-consumable purchases
            for (it in nonConsumables) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(it.purchaseToken)
                    .build()
                // Acknowledging keeps Play from refunding the purchase; the outcome is handled by
                // the AcknowledgeListener built for this purchase.
                playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams, AcknowledgeListener(this@BillingRepository, it))
            }

            // Elapsed nanoseconds are integer-divided to milliseconds, e.g. 2750000 ns logs 2ms;
            // the figure covers only the time until the async consume and acknowledge calls are
            // issued.
            LoggerHolder.logger?.log(LogLevel.INFO, TAG, "queryPurchasesAsync END: ${(System.nanoTime() - time) / 1000000}ms")
        }
    }


    /**
     * Check if subscription is supported for the given client.
     *
     * @return false if subscriptions are not supported.
     */
    private fun isSubscriptionSupported(): Boolean {
        var supported = false

        val billingResult = playStoreBillingClient.isFeatureSupported(
            BillingClient.FeatureType.SUBSCRIPTIONS)

        // Only OK yields true; SERVICE_DISCONNECTED starts a reconnect but still returns false, so
        // the caller skips subscriptions this time.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToPlayBillingService()
            }
            BillingClient.BillingResponseCode.OK -> {
                supported = true
            }
            else -> {
                LoggerHolder.logger?.log(LogLevel.WARN, TAG, "isSubscriptionSupported() error: ${billingResult.debugMessage}")
            }
        }
        return supported
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private fun isSignatureValid(base64PublicKey: String, signedData: String, signature: String): Boolean {
        var encodedPublicKey: PublicKey? = null
        // Any empty input, including an empty key, returns false with a warning instead of
        // throwing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            LoggerHolder.logger?.log(LogLevel.WARN, "IABUtil/Security", "IABUtil/Security Purchase verification failed: missing data.")
        } else {
            try {
                // The key is decoded as an X.509 SubjectPublicKeyInfo for RSA; an invalid key spec
                // is thrown out as IOException rather than returning false, and a missing RSA
                // provider becomes RuntimeException.
                val decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT)
                val keyFactory = KeyFactory.getInstance("RSA")
                encodedPublicKey = keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException(e)
            } catch (e: InvalidKeySpecException) {
                val msg = "Invalid key specification: $e"
                LoggerHolder.logger?.log(LogLevel.WARN, "IABUtil/Security", "IABUtil/Security $msg")
                throw IOException(msg)
            }
            var signatureBytes: ByteArray? = null
            try {
                // A signature string that cannot be decoded is treated as an invalid purchase.
                signatureBytes = Base64.decode(signature, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                LoggerHolder.logger?.log(LogLevel.WARN, "IABUtil/Security", "IABUtil/Security Base64 decoding failed.")
                return false
            }
            try {
                // This checks a SHA1withRSA signature over the original JSON, encoded with the
                // platform default charset; only a successful verify returns true.
                val signatureAlgorithm = Signature.getInstance("SHA1withRSA")
                signatureAlgorithm.initVerify(encodedPublicKey)
                signatureAlgorithm.update(signedData.toByteArray())
                if (!signatureAlgorithm.verify(signatureBytes)) {
                    LoggerHolder.logger?.log(LogLevel.WARN, "IABUtil/Security", "IABUtil/Security Signature verification failed...")
                    return false
                }
                return true
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException(e)
            } catch (e: InvalidKeyException) {
                LoggerHolder.logger?.log(LogLevel.WARN, "IABUtil/Security", "IABUtil/Security Invalid key specification.")
            } catch (e: SignatureException) {
                LoggerHolder.logger?.log(LogLevel.WARN, "IABUtil/Security", "IABUtil/Security Signature exception.")
            }
        }
        return false
    }

    companion object {
        private const val TAG = "BillingRepository"
    }

}
