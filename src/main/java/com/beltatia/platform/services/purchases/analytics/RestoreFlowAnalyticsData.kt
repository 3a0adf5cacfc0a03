/*
 * Holds a restore flow's random id and the details of the last purchase recorded, exposed as a map
 * for event payloads.
 */
package com.beltatia.platform.services.purchases.analytics

import java.util.UUID

class RestoreFlowAnalyticsData() {
    private val purchasesFlowId = UUID.randomUUID().toString()
    private var sku: String? = null
    private var localCurrency: String? = null
    private var transactionId: String? = null
    private var transactionDate: String? = null

    fun setData(sku: String, localCurrency: String, transactionId: String, transactionDate: String) {
        this.sku = sku
        this.localCurrency = localCurrency
        this.transactionId = transactionId
        this.transactionDate = transactionDate
    }

    fun toMap(): Map<String, String> {
        // A null sku means setData was never called, so only the flow id is sent. setData assigns
        // all four fields together, so a non-null sku implies the other three are set too.
        return if (sku == null) {
            mapOf(
                "purchasesFlowId" to purchasesFlowId,
            )
        } else {
            mapOf(
                "purchasesFlowId" to purchasesFlowId,
                "sku" to sku!!,
                "localCurrency" to localCurrency!!,
                "transactionId" to transactionId!!,
                "transactionDate" to transactionDate!!
            )
        }
    }
}
