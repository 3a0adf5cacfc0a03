/*
 * Store billing operations. Lookups return null for an unknown id, and purchase requests take the
 * activity that shows the store flow plus a label for where in the game they came from.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity

/**
 * A store's billing, to which BillingManager delegates.
 */
interface IBilling {
    fun checkIfBillingIsAvailable(): Boolean

    fun finishTransaction(sku: String)

    fun getProduct(productId: String): ProductInfo?

    fun getProductsList(): List<ProductInfo>

    fun getPurchase(productId: String): PurchaseInfo?

    fun getPurchases(): List<PurchaseInfo>

    fun onDestroy()

    fun requestPurchase(productId: String, activity: Activity, gameLocation: String)

    fun requestSubscription(productId: String, activity: Activity, gameLocation: String, idToReplace: String?)

    fun resetSubscriptionExpirations()

    fun restorePurchases()

    fun updateProductsList()
}
