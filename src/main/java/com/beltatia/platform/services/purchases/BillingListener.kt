/*
 * Receives billing events: setup and product-refresh outcomes, purchase success or error, restore
 * results, exceptions and subscription expiration updates.
 */
package com.beltatia.platform.services.purchases

interface BillingListener {
    fun onBillingStarted(success: Boolean)

    fun onProductsUpdateFinished(success: Boolean)

    fun onPurchaseSuccess(sku: String, orderId: String)

    fun onPurchaseError(result: PurchaseErrorResult)

    fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseInfo>)

    fun onException(e: Exception)

    fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo)
}
