package com.beltatia.platform.services.purchases

/**
 * A product of the store as the game sees it.
 */
class ProductInfo(
    val sku: String,
    val price: String,
    val priceMicros: Long,
    val title: String,
    val currencyCode: String,
    val type: ProductType,
) {
    /**
     * Format: title;sku;price;currencyCode;priceMicros;type
     */
    fun toBuilderString() = "$title;$sku;$price;$currencyCode;$priceMicros;$type"
}
