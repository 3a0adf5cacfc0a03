/*
 * Acknowledges a purchase with the billing client and calls the callback once it succeeds or isn't
 * needed. Failed responses are handed to retryHandler, which repeats the whole request.
 * billingClient is lateinit and must be assigned before the first call.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.tfg.libs.core.Logger

internal class PurchaseAcknowledger(
    private val retryHandler: RetryHandler,
) {

    lateinit var billingClient: BillingClient

    fun acknowledgePurchase(purchase: PurchaseCompat, onPurchaseAcknowledged: () -> Unit) {
        // Purchases that are already acknowledged or not in the PURCHASED state (for example
        // PENDING) skip the billing call but still get the callback.
        if (purchase.isAcknowledged || purchase.purchaseState != PurchaseCompat.PURCHASED) {
            onPurchaseAcknowledged()

            return
        }

        Logger.log(this, "acknowledging purchase ${purchase.productId}")

        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.token)
            .build()

        val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Logger.log(this, "purchase acknowledged: ${purchase.productId}")

                // Resets the retry wait time after a success, before the callback runs.
                retryHandler.resetWaitTime()

                onPurchaseAcknowledged()
            } else {
                // Any non-OK code reruns with the same unchanged purchase object, so
                // isAcknowledged keeps the value it had at the first call.
                retryHandler.retry {
                    acknowledgePurchase(purchase, onPurchaseAcknowledged)
                }
            }
        }

        billingClient.acknowledgePurchase(acknowledgeParams, acknowledgePurchaseResponseListener)
    }
}
