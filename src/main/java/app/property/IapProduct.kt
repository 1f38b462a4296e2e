/*
 * Lists the in-app products, each with a store SKU, an entitlement, whether it is consumable, and
 * the jewels it grants. The store side fills in purchase state and price text at runtime.
 */
package app.property

import app.dialog.ProductCatalog.ProductSku

enum class IapProduct(
    val sku: String,
    val entitlement: ProductSku,
    val consumable: Boolean,
    val jewelAmount: Int,
) {
    REMOVE_ADS(   "remove_ads"  , ProductSku.REMOVE_ADS,false, 0),
    JEWEL_A_PACK("jewel.a_pack" , ProductSku.JEWEL_A,   true, 120),
    JEWEL_B_PACK("jewel.b_pack" , ProductSku.JEWEL_B,   true, 620),
    JEWEL_C_PACK("jewel.c_pack" , ProductSku.JEWEL_C,   true, 1_260),
    JEWEL_D_PACK("jewel.d_pack" , ProductSku.JEWEL_D,   true, 2_560);


    /**
     * These are mutable fields on enum constants, so there is one value per product for the whole
     * process.
     */
    var purchased = false
    var priceText: String = "n/a"

    companion object {
        /**
         * Built once when the companion is first used, from the four jewel packs, since REMOVE_ADS
         * is not consumable.
         */
        val consumableSkus : Array<String> = values()
            .filter { it.consumable }
            .map { product -> product.sku }
            .toTypedArray()
        fun findBySku(sku: String): IapProduct? = values().find { it.sku == sku }
        /**
         * This is true only if every product is marked purchased, consumable jewel packs included.
         */
        fun allOwned() = values().all { p -> p.purchased }
    }
}
