/*
 * A callback that receives the IapProduct of a completed purchase.
 */
package app.property

interface PurchaseListener {
    fun onPurchase(product: IapProduct)
}
