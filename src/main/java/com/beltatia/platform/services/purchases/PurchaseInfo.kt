package com.beltatia.platform.services.purchases

/**
 * A purchase as the game sees it. Open, so that Java listeners can take a List of it.
 */
open class PurchaseInfo(
    val sku: String,
    val orderId: String = "",
    val token: String = "",
    val isSubscription: Boolean = false,
    val subscriptionExpireTime: Long = 0,
    val isFreeTrial: Boolean = false,
)
