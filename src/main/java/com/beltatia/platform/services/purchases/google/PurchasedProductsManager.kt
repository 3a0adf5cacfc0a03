/*
 * Holds the owned purchases keyed by sku behind one lock. PurchaseQuery replaces them whole, and
 * UpdatePurchaseHandler adds or removes single ones after receipt checks.
 */
package com.beltatia.platform.services.purchases.google

import com.beltatia.platform.services.purchases.PurchaseInfo

/**
 * The purchases owned now, one per sku.
 */
internal class PurchasedProductsManager {
    private val purchases = LinkedHashMap<String, PurchaseInfo>()

    @Synchronized
    fun addPurchase(purchase: PurchaseInfo) {
        purchases[purchase.sku] = purchase
    }

    @Synchronized
    fun getPurchase(sku: String): PurchaseInfo? = purchases[sku]

    @Synchronized
    fun getPurchasedProducts(): List<PurchaseInfo> = purchases.values.toList()

    @Synchronized
    fun removePurchaseInfo(purchase: PurchaseInfo) {
        purchases.remove(purchase.sku)
    }

    @Synchronized
    fun setPurchases(owned: List<PurchaseInfo>) {
        purchases.clear()
        // Runs under the same lock as clear, so no reader sees a half-filled set. A later entry
        // with the same sku replaces an earlier one.
        owned.forEach { addPurchase(it) }
    }
}
