/*
 * Converts Play purchases to PurchaseCompat, and PurchaseCompat to the game's PurchaseInfo.
 * mapToDomain keeps only purchased and pending states and takes the first product of the purchase
 * as its id. It sets the subscription expiry to 0.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.Purchase
import com.beltatia.platform.services.purchases.PurchaseInfo

internal object PurchaseMapper {
    /**
     * Maps a Play purchase, with its state in PurchaseCompat's codes; null for an unknown state.
     */
    fun mapToDomain(purchase: Purchase, currencyCode: String, itemType: String): PurchaseCompat? {
        // Any other state returns null from the whole function, so no PurchaseCompat is built.
        val state = when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> PurchaseCompat.PURCHASED
            Purchase.PurchaseState.PENDING -> PurchaseCompat.PENDING
            else -> return null
        }
        return PurchaseCompat(
            signature = purchase.signature,
            itemType = itemType,
            currencyCode = currencyCode,
            orderId = purchase.orderId,
            // Renewals append "..n" to the first order id.
            originalOrderId = purchase.orderId.substringBefore(".."),
            packageName = purchase.packageName,
            productId = purchase.products.first(),
            purchaseTime = purchase.purchaseTime,
            purchaseState = state,
            developerPayload = purchase.developerPayload,
            isAcknowledged = purchase.isAcknowledged,
            token = purchase.purchaseToken,
            originalJson = purchase.originalJson,
            subscriptionExpireTime = 0,
            isAutoRenewing = purchase.isAutoRenewing,
            originalPurchase = purchase,
        )
    }

    /**
     * Copies only the fields the game uses; isSubscription and isFreeTrial come from
     * PurchaseCompat, not from the Play purchase.
     */
    fun mapToPurchaseInfo(purchase: PurchaseCompat) = PurchaseInfo(
        sku = purchase.productId,
        orderId = purchase.orderId,
        token = purchase.token,
        isSubscription = purchase.isSubscription,
        subscriptionExpireTime = purchase.subscriptionExpireTime,
        isFreeTrial = purchase.isFreeTrial,
    )
}
