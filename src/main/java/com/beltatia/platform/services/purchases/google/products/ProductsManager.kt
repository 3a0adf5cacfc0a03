/*
 * Stores product details by id once a caller has queried them and added them, turns them into
 * ProductInfo for the game, and fills BillingFlowParams builders for a purchase or a subscription
 * change. queryProductDetails only relays the store's answer, so addProducts must be called before
 * setDetails or any lookup.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.ProductType

/**
 * Keeps the product details that the store listed, by product id.
 */
internal class ProductsManager {
    /**
     * Insertion order is kept, so the product list comes back in the order products were first
     * added. Adding a known id again replaces its details in place.
     */
    private val products = LinkedHashMap<String, ProductDetails>()

    fun queryProductDetails(
        billingClient: BillingClient,
        productType: String,
        productIds: List<String>,
        onResult: (BillingResult, List<ProductDetails>) -> Unit,
    ) {
        val productList = productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(productType).build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        billingClient.queryProductDetailsAsync(params) { result, details -> onResult(result, details) }
    }

    @Synchronized
    fun addProducts(details: List<ProductDetails>) {
        details.forEach { products[it.productId] = it }
    }

    @Synchronized
    fun isEmpty() = products.isEmpty()

    @Synchronized
    fun getProductInfo(productId: String): ProductInfo? = products[productId]?.let { toProductInfo(it) }

    @Synchronized
    fun getProductInfoList(): List<ProductInfo> = products.values.map { toProductInfo(it) }

    @Synchronized
    fun setDetails(params: BillingFlowParams.Builder, productId: String) {
        // getValue throws NoSuchElementException when the id was never added.
        val details = products.getValue(productId)
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // A subscription is bought through its first offer.
        details.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
        params.setProductDetailsParamsList(listOf(productParams.build()))
    }

    fun setUpdateParams(params: BillingFlowParams.Builder, oldPurchaseToken: String) {
        // Used for a subscription change: the old purchase's token tells the store which
        // subscription is being replaced.
        params.setSubscriptionUpdateParams(
            BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldPurchaseToken).build(),
        )
    }

    private fun toProductInfo(details: ProductDetails): ProductInfo {
        // One-time products carry a one-time offer and return here; anything else is read as a
        // subscription.
        details.oneTimePurchaseOfferDetails?.let {
            return ProductInfo(details.productId, it.formattedPrice, it.priceAmountMicros, details.title, it.priceCurrencyCode, ProductType.IN_APP)
        }
        // The price shown is the first pricing phase of the first offer, the same offer setDetails
        // buys. A product with neither kind of offer makes this throw.
        val phase = details.subscriptionOfferDetails!!.first().pricingPhases.pricingPhaseList.first()
        return ProductInfo(details.productId, phase.formattedPrice, phase.priceAmountMicros, details.title, phase.priceCurrencyCode, ProductType.SUBSCRIPTION)
    }
}
