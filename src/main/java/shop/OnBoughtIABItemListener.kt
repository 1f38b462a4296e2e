package shop

import app.property.IapProduct

/**
 * Starts the purchase of an in-app product.
 */
fun interface OnBoughtIABItemListener {
    fun onBuy(item: IapProduct)
}
