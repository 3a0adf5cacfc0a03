/*
 * Holds the context of one buy flow as strings and exposes it as a map for event payloads. The
 * product and price fields are fixed at creation, while the transaction fields are set later by
 * the caller. A random flow id is made per instance, so every event from one flow shares it.
 */
package com.beltatia.platform.services.purchases.analytics

import java.util.UUID

class BuyFlowAnalyticsData(
    private val sku: String,
    private val purchaseLocation: String,
    private val localCurrency: String,
    private val price: String,
    private val gameProductId: String? = null,
    var transactionId: String? = null,
    var transactionDate: String? = null
) {
    private val purchasesFlowId = UUID.randomUUID().toString()

    fun toMap(): Map<String, String> {
        val map = mutableMapOf(
            "sku" to sku,
            "purchaseLocation" to purchaseLocation,
            "localCurrency" to localCurrency,
            "price" to price,
            "purchasesFlowId" to purchasesFlowId
        )
        // Optional keys are added only when non-null, so the map has five to eight entries.
        transactionId?.let { map["transactionId"] = it }
        transactionDate?.let { map["transactionDate"] = it }
        gameProductId?.let { map["gameProductId"] = it }

        return map
    }
}
