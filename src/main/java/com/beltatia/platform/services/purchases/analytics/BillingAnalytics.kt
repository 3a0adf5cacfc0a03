/*
 * Turns purchase and restore lifecycle callbacks into named events sent through the analytics
 * manager, each with a string map as its payload. A buy flow keeps one BuyFlowAnalyticsData,
 * created by onPurchaseStarted; later buy callbacks send its map, and onPurchaseSucceeded or
 * onPurchaseFailed send a final event and clear it. The restore flow keeps a
 * RestoreFlowAnalyticsData, which onRestoreRequested replaces and each per-purchase validation
 * callback refills. Error variants merge errorCode and errorReason into the payload, and buy
 * events sent with no active flow carry an empty map.
 */
package com.beltatia.platform.services.purchases.analytics

import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.google.PurchaseCompat

class BillingAnalytics(private val analyticsManager: IAnalyticsManager) {
    /**
     * Null outside a buy flow, before any start and after a success or failure.
     */
    private var buyFlowData: BuyFlowAnalyticsData? = null
    /**
     * Starts as an instance, so restore events sent before onRestoreRequested still carry a flow
     * id.
     */
    private var restoreFlowData: RestoreFlowAnalyticsData = RestoreFlowAnalyticsData()

    fun onPurchaseStarted(
        sku: String,
        purchaseLocation: String,
        localCurrency: String,
        price: String
    ) {
        // Replaces any earlier buy data, so each start gets a new flow id and drops the data of an
        // unfinished flow.
        setupBuyData(sku, purchaseLocation, localCurrency, price)
        analyticsManager.sendEvent("$EVENT_PREFIX${START_PREFIX}PurchaseStarted", buyFlowData?.toMap() ?: emptyMap())
    }

    fun onPaymentSucceeded(transactionId: String, transactionTimestamp: Long) {
        // Mutates the current data so that later events in the same flow also carry the
        // transaction fields; does nothing when no flow is active.
        buyFlowData?.transactionId = transactionId
        // Stored as a decimal string; for example 1234 becomes "1234".
        buyFlowData?.transactionDate = transactionTimestamp.toString()
        analyticsManager.sendEvent("$EVENT_PREFIX${PRE_VALIDATION_PREFIX}PaymentSucceeded", buyFlowData?.toMap() ?: emptyMap())
    }

    fun onPaymentFailed(errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent("$EVENT_PREFIX${PRE_VALIDATION_PREFIX}PaymentFailed", getDataWithError(buyFlowData?.toMap() ?: emptyMap(), errorCode, errorReason))
    }

    fun onReceiptValidated() {
        analyticsManager.sendEvent("$EVENT_PREFIX${SERVER_RESPONSE_PREFIX}ReceiptValidated", buyFlowData?.toMap() ?: emptyMap())
    }

    fun onReceiptNotValidated(errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent("$EVENT_PREFIX${SERVER_RESPONSE_PREFIX}ReceiptNotValidated", getDataWithError(buyFlowData?.toMap() ?: emptyMap(), errorCode, errorReason))
    }

    fun onFailedToValidate(errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent("$EVENT_PREFIX${SERVER_RESPONSE_PREFIX}FailedToValidate", getDataWithError(buyFlowData?.toMap() ?: emptyMap(), errorCode, errorReason))
    }

    fun onConsumeRequested() {
        analyticsManager.sendEvent("$EVENT_PREFIX${POS_VALIDATION_PREFIX}ConsumeRequested", buyFlowData?.toMap() ?: emptyMap())
    }

    fun onConsumeSucceeded() {
        // Builds the same kind of name as the templates, here
        // "purchases:PostValidationStatus_ConsumeSucceeded".
        analyticsManager.sendEvent(EVENT_PREFIX + STATUS_PREFIX + "ConsumeSucceeded", buyFlowData?.toMap() ?: emptyMap())
    }

    fun onConsumeFailed(errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent(EVENT_PREFIX + STATUS_PREFIX + "ConsumeFailed", getDataWithError(buyFlowData?.toMap() ?: emptyMap(), errorCode, errorReason))
    }

    fun onProductNotLoaded() {
        analyticsManager.sendEvent("$EVENT_PREFIX${PRE_VALIDATION_PREFIX}ProductNotLoaded", buyFlowData?.toMap() ?: emptyMap())
    }

    fun onPurchaseFailed(errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent("$EVENT_PREFIX${END_PREFIX}PurchaseFailed", getDataWithError(buyFlowData?.toMap() ?: emptyMap(), errorCode, errorReason))
        // Ends the flow, so buy events sent before the next start carry an empty map.
        buyFlowData = null
    }

    fun onPurchaseCanceled() {
        // Does not clear the buy data, so later events still report this flow until a new start or
        // a final event.
        analyticsManager.sendEvent("$EVENT_PREFIX${PRE_VALIDATION_PREFIX}PurchaseCancelled", buyFlowData?.toMap() ?: emptyMap())
    }

    fun onPurchaseSucceeded() {
        analyticsManager.sendEvent("$EVENT_PREFIX${END_PREFIX}PurchaseSucceeded", buyFlowData?.toMap() ?: emptyMap())
        buyFlowData = null
    }

    /**
     * Public, so it can set up buy data without sending the start event.
     */
    fun setupBuyData(
        sku: String,
        purchaseLocation: String,
        localCurrency: String,
        price: String
    ) {
        buyFlowData = BuyFlowAnalyticsData(
            sku = sku,
            purchaseLocation = purchaseLocation,
            localCurrency = localCurrency,
            price = price
        )
    }

    fun onRestoreRequested() {
        // A fresh instance gives the restore a new flow id and clears the purchase fields of the
        // previous restore.
        restoreFlowData = RestoreFlowAnalyticsData()
        analyticsManager.sendEvent("$EVENT_PREFIX${START_PREFIX}RestoreRequested", restoreFlowData.toMap())
    }

    fun onRestoreSucceeded() {
        analyticsManager.sendEvent("$EVENT_PREFIX${END_PREFIX}RestoreSucceeded", restoreFlowData.toMap())
    }

    fun onRestoreFailed(errorCode: Int, errorReason: String) {
        analyticsManager.sendEvent("$EVENT_PREFIX${END_PREFIX}RestoreFailed", getDataWithError(restoreFlowData.toMap(), errorCode, errorReason))
    }

    fun onRestoreReceiptNotValidated(purchase: PurchaseCompat, errorCode: Int, errorReason: String) {
        // Overwrites the fields on each purchase, so onRestoreSucceeded or onRestoreFailed
        // afterwards report the last purchase recorded.
        restoreFlowData.setData(purchase.productId, purchase.currencyCode, purchase.orderId, purchase.purchaseTime.toString())
        analyticsManager.sendEvent("$EVENT_PREFIX${SERVER_RESPONSE_PREFIX}RestoreReceiptNotValidated", getDataWithError(restoreFlowData.toMap(), errorCode, errorReason))
    }

    fun onRestoreReceiptValidated(purchase: PurchaseCompat) {
        restoreFlowData.setData(purchase.productId, purchase.currencyCode, purchase.orderId, purchase.purchaseTime.toString())
        analyticsManager.sendEvent("$EVENT_PREFIX${SERVER_RESPONSE_PREFIX}RestoreReceiptValidated", restoreFlowData.toMap())
    }

    fun onRestoreFailedToValidate(purchase: PurchaseCompat, errorCode: Int, errorReason: String) {
        restoreFlowData.setData(purchase.productId, purchase.currencyCode, purchase.orderId, purchase.purchaseTime.toString())
        analyticsManager.sendEvent("$EVENT_PREFIX${SERVER_RESPONSE_PREFIX}RestoreFailedToValidate", getDataWithError(restoreFlowData.toMap(), errorCode, errorReason))
    }

    private fun getDataWithError(map: Map<String, String>, errorCode: Int, errorReason: String): Map<String, String> {
        // Merges with "+"; on a shared key the flow data wins. For errorCode 3 the result holds
        // "errorCode" to "3", the reason and every flow entry.
        return mapOf("errorCode" to errorCode.toString(), "errorReason" to errorReason) + map
    }

    /**
     * Event names are built by joining these strings, for example "purchases:" + "FlowStart_" +
     * "PurchaseStarted".
     */
    private companion object {
        @Deprecated("Use new analytics funnel events", ReplaceWith(""))
        const val EVENT_PREFIX = "purchases:"

        @Deprecated("Use new analytics funnel events", ReplaceWith(""))
        const val START_PREFIX = "FlowStart_"

        @Deprecated("Use new analytics funnel events", ReplaceWith(""))
        const val PRE_VALIDATION_PREFIX = "PreValidation_"

        @Deprecated("Use new analytics funnel events", ReplaceWith(""))
        const val SERVER_RESPONSE_PREFIX = "ServiceResponse_"

        @Deprecated("Use new analytics funnel events", ReplaceWith(""))
        const val POS_VALIDATION_PREFIX = "PostValidation_"

        @Deprecated("Use new analytics funnel events", ReplaceWith(""))
        const val STATUS_PREFIX = "PostValidationStatus_"

        @Deprecated("Use new analytics funnel events", ReplaceWith(""))
        const val END_PREFIX = "FlowEnd_"
    }
}
