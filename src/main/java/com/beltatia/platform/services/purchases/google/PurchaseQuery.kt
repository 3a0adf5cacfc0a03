/*
 * Reads owned purchases in two chained queries, asking for subscriptions only after the one-time
 * query succeeds. It then replaces PurchasedProductsManager's owned set with the purchased ones
 * and passes the full list to an OnQueryPurchasesListener. The two listener factories below decide
 * what follows: delivery at startup or a restore report, both through UpdatePurchaseHandler.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

internal fun interface OnQueryPurchasesListener {
    fun onQueryPurchasesFinished(responseCode: Int, purchases: List<PurchaseCompat>)
}

/**
 * Queries the owned INAPP and then SUBS purchases, keeps the purchased ones as owned and hands all
 * of them to the listener. A failed query is retried; once the retries run out the listener gets
 * the failing code and no purchases.
 */
internal class PurchaseQuery(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val listener: OnQueryPurchasesListener,
    private val currencyCode: String,
    private val retryHandler: RetryHandler,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val isRestore: Boolean,
) : Runnable {

    override fun run() {
        query(BillingClient.ProductType.INAPP) { inApps ->
            query(BillingClient.ProductType.SUBS) { subs ->
                retryHandler.resetWaitTime()
                val all = inApps + subs
                // Pending purchases stay in the list the listener gets but are not counted as
                // owned. The owned set is replaced whole, so a purchase the store no longer
                // reports drops out.
                purchasedProductsManager.setPurchases(
                    all.filter { it.purchaseState == PurchaseCompat.PURCHASED }.map { PurchaseMapper.mapToPurchaseInfo(it) },
                )
                listener.onQueryPurchasesFinished(BillingClient.BillingResponseCode.OK, all)
            }
        }
    }

    private fun query(productType: String, onSuccess: (List<PurchaseCompat>) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            Logger.log(this, "queryPurchases($productType) resultCode: ${BillingResponse.getByCode(result.responseCode).label}")
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Purchases the mapper returns null for are dropped here and never reach the
                // listener.
                onSuccess(purchases.mapNotNull { PurchaseMapper.mapToDomain(it, currencyCode, productType) })
            } else {
                // A retry calls run() again, so even a failed SUBS query repeats the INAPP query
                // first.
                retryHandler.retry({ run() }) {
                    if (isRestore) {
                        billingAnalytics.onRestoreFailed(result.responseCode, result.debugMessage)
                    }
                    listener.onQueryPurchasesFinished(result.responseCode, emptyList())
                }
            }
        }
    }
}

/**
 * At start: purchases handed to the game and not finished are handed on again, and purchases that
 * were never delivered (not acknowledged, not unfinished) go through the receipt check.
 */
internal fun setupListenerCallback(googleBilling: GoogleBilling) = OnQueryPurchasesListener { responseCode, purchases ->
    val (unfinished, others) = purchases.filter { it.purchaseState == PurchaseCompat.PURCHASED }
        .partition { googleBilling.unfinishedTransactionsManager.isUnfinished(it.productId) }
    // These were already handed to the game once, so they are handed on again without another
    // receipt check or acknowledgement.
    unfinished.forEach { googleBilling.billingListener.onPurchaseSuccess(it.productId, it.orderId) }
    // Acknowledged purchases that are not unfinished are skipped as already delivered. A failed
    // query code reaches the handler too, which then does nothing because this is not a restore.
    googleBilling.purchaseHandler.handlePurchasesUpdate(responseCode, others.filter { !it.isAcknowledged }, false)
}

/**
 * A restore passes every purchase, acknowledged or not, so each owned item is checked and reported
 * again. A failing code ends the restore as unsuccessful.
 */
internal fun restorePurchasesCallback(googleBilling: GoogleBilling) = OnQueryPurchasesListener { responseCode, purchases ->
    googleBilling.purchaseHandler.handlePurchasesUpdate(responseCode, purchases, true)
}
