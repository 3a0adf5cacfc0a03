/*
 * Consumes purchases whose SKU is listed as consumable through the billing client, and calls
 * onSuccess straight away for any other SKU. consumeProduct is the entry point; consume records
 * the token in tokensToBeConsumed so a second request for the same token is dropped while one is
 * in flight, resets the shared retry delay and sends consumeAsync. The listener built by
 * getConsumeListener removes the token, then either clears the stored purchase and calls
 * onSuccess, or schedules another attempt through RetryHandler. billingClient must be assigned
 * before the first consumable purchase arrives.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

internal class PurchaseConsumer(
    private val consumableSkus: List<String>,
    private val billingAnalytics: BillingAnalytics,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHandler: RetryHandler,
) {

    /**
     * Set from outside after construction; reading it while unassigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient

    private val tokensToBeConsumed = mutableSetOf<String>()

    @Synchronized
    private fun consume(purchaseInfo: PurchaseInfo, onSuccess: () -> Unit) {
        // A duplicate request is logged and reported as a failed consume with code 50001, and its
        // onSuccess is never called.
        if (isAlreadyConsuming(purchaseInfo.token)) return
        tokensToBeConsumed.add(purchaseInfo.token)
        retryHandler.resetWaitTime()
        val consumeListener = getConsumeListener(purchaseInfo, onSuccess)
        consumePurchase(purchaseInfo.token, consumeListener)
    }

    internal fun consumePurchase(purchaseToken: String, onConsumeListener: ConsumeResponseListener) {
        val params = ConsumeParams
            .newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.consumeAsync(params, onConsumeListener)
    }

    internal fun getConsumeListener(purchaseInfo: PurchaseInfo, onSuccess: () -> Unit): ConsumeResponseListener {
        return ConsumeResponseListener { result, _ ->
            Logger.log(
                purchaseInfo,
                "onConsumeResponse resultCode: ${BillingResponse.getByCode(result.responseCode).label}",
            )
            // The token is removed on both outcomes, so while a retry is waiting, a new
            // consumeProduct call for the same token is not treated as a duplicate.
            synchronized(this@PurchaseConsumer) { tokensToBeConsumed.remove(purchaseInfo.token) }
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Copies only these five fields; any other constructor parameters of PurchaseInfo
                // take their defaults.
                val consumedPurchase = PurchaseInfo(
                    sku = purchaseInfo.sku,
                    orderId = purchaseInfo.orderId,
                    token = purchaseInfo.token,
                    isSubscription = purchaseInfo.isSubscription,
                    subscriptionExpireTime = purchaseInfo.subscriptionExpireTime,
                )
                purchasedProductsManager.removePurchaseInfo(consumedPurchase)
                billingAnalytics.onConsumeSucceeded()
                onSuccess()
            } else {
                Logger.log(purchaseInfo, "consume failed reason:${result.debugMessage}")
                // Each attempt gets a new listener with the same purchase and onSuccess. The
                // max-retries callback is empty, so once RetryHandler stops, onSuccess is never
                // called.
                retryHandler.retry { consumePurchase(purchaseInfo.token, getConsumeListener(purchaseInfo, onSuccess)) }
            }
        }
    }

    private fun isAlreadyConsuming(purchaseToken: String): Boolean {
        if (tokensToBeConsumed.contains(purchaseToken)) {
            Logger.log(this@PurchaseConsumer, "Token was already scheduled to be consumed - skipping...")
            billingAnalytics.onConsumeFailed(50001, "Already scheduled to be consumed")
            return true
        }
        return false
    }

    private fun isNonConsumable(sku: String): Boolean {
        return !consumableSkus.contains(sku)
    }

    fun consumeProduct(purchase: PurchaseInfo, onSuccess: () -> Unit) {
        // No analytics event is sent for a non-consumable SKU.
        if (isNonConsumable(purchase.sku)) {
            onSuccess()
            return
        }
        billingAnalytics.onConsumeRequested()
        Logger.log(this, "Consuming product; sku=${purchase.sku}")

        consume(purchase, onSuccess)
    }
}
