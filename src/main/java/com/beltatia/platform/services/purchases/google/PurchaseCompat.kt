/*
 * Carries one billing purchase's fields in a single record. The extra mutable fields (expiry,
 * trial, account, upgrade, cancellation, receipt type) can be set after construction. Equality
 * follows the wrapped Purchase, not the field values.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.beltatia.platform.services.purchases.ReceiptType

data class PurchaseCompat(
    val signature: String,
    val itemType: String,
    val currencyCode: String,
    val orderId: String,
    val originalOrderId: String,
    val packageName: String,
    val productId: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val developerPayload: String,
    val isAcknowledged: Boolean,
    val token: String,
    val originalJson: String,
    var subscriptionExpireTime: Long,
    val isAutoRenewing: Boolean,
    var isFreeTrial: Boolean = false,
    var account: String = "",
    var isUpgraded: Boolean = false,
    var cancellationDateTime: Long = 0,
    var receiptType: ReceiptType = ReceiptType.PRODUCTION,
    private val originalPurchase: Purchase?,
) {
    /**
     * Joins orderId and token with a slash; orderId "A1" and token "t9" give "A1/t9".
     */
    val id get() = "$orderId/$token"
    val isSubscription get() = itemType == BillingClient.SkuType.SUBS

    companion object {
        const val PURCHASED = 0
        const val CANCELED = 1
        const val REFUNDED = 2
        const val PENDING = 4
    }

    // Two instances are equal when they wrap the same billing purchase
    override fun equals(other: Any?): Boolean {
        return other != null && hashCode() == other.hashCode()
    }

    override fun hashCode(): Int {
        // Without a wrapped purchase this falls back to the identity hash, so two such instances
        // built apart are normally unequal even with identical fields. copy() keeps
        // originalPurchase, so a copy still equals its source.
        return originalPurchase?.hashCode() ?: super.hashCode()
    }
}
