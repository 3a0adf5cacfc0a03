/*
 * Receives the outcome of a Google Play purchase flow and turns each response code into analytics
 * events and BillingListener error results. currentProduct and currencyCode are set by the caller
 * before the flow starts. currentProduct decides whether returned purchases are mapped as SUBS or
 * INAPP and supplies the SKU named in error messages, while currencyCode is passed to the mapper.
 * Only the OK code forwards purchases to UpdatePurchaseHandler; every other code just reports an
 * error.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

internal class PurchaseUpdatedListener(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchaseHandler: UpdatePurchaseHandler,
) : PurchasesUpdatedListener {

    /**
     * Stays "unknown" in cancel and already-owned messages if the caller never sets it.
     */
    var currentProduct: PurchaseInfo = PurchaseInfo(sku = "unknown")
    /**
     * Passed unchanged to PurchaseMapper for every purchase in an OK response.
     */
    var currencyCode: String = ""

    /**
     * Reports the failure to analytics and sends a FAILED result carrying both the numeric code
     * and the library's debug message.
     */
    private fun sendGenericError(resultCode: Int, billingResult: BillingResult) {
        billingAnalytics.onPaymentFailed(resultCode, billingResult.debugMessage)
        billingListener.onPurchaseError(
            PurchaseErrorResult(
                purchaseErrorType = PurchaseErrorType.FAILED,
                errorMessage = "Failed to make a purchase with code $resultCode and message ${billingResult.debugMessage}",
            ),
        )
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        Logger.log(
            this,
            "onPurchasesUpdated resultCode: ${BillingResponse.getByCode(responseCode).label}",
        )
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null list becomes empty, and mapNotNull drops any purchase the mapper returns
                // null for. The product type comes from currentProduct alone, so if it is a
                // subscription, every purchase in the list is mapped as SUBS.
                val mappedPurchases = purchases?.mapNotNull { PurchaseMapper.mapToDomain(it, currencyCode, if (currentProduct.isSubscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP) } ?: emptyList()
                mappedPurchases.forEach {
                    // States other than PURCHASED and PENDING raise no event here but are still
                    // passed on below.
                    when (it.purchaseState) {
                        PurchaseCompat.PURCHASED -> billingAnalytics.onPaymentSucceeded(it.orderId, it.purchaseTime)
                        // A pending purchase is reported as an error yet stays in mappedPurchases,
                        // so the handler still receives it.
                        PurchaseCompat.PENDING -> {
                            billingListener.onPurchaseError(
                                PurchaseErrorResult(
                                    purchaseErrorType = PurchaseErrorType.PURCHASE_PENDING,
                                    errorMessage = "The purchase of ${it.productId} is waiting for the payment in a later date.",
                                ),
                            )
                        }
                    }
                }

                // Called even when the mapped list is empty.
                purchaseHandler.handlePurchasesUpdate(responseCode, mappedPurchases, false)
            }
            // Cancelling counts as a separate analytics event, not a payment failure.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Logger.log(this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                billingAnalytics.onPurchaseCanceled()
                billingListener.onPurchaseError(
                    PurchaseErrorResult(
                        purchaseErrorType = PurchaseErrorType.USER_CANCELED,
                        errorMessage = "User canceled the purchase of ${currentProduct.sku}",
                    ),
                )
            }
            // The message names currentProduct.sku, not anything from the purchase list, which is
            // not read for this code.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                billingListener.onPurchaseError(
                    PurchaseErrorResult(
                        purchaseErrorType = PurchaseErrorType.PRODUCT_ALREADY_OWNED,
                        errorMessage = "The player already have purchase the sku ${currentProduct.sku}, if you want to purchase again set the sku as a consumable.",
                    ),
                )
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                val errorMessage = "Item unavailable, please make sure the app is at least in the alpha track and the version code is equal or bigger than the published app. ResultCode: $responseCode"
                Logger.log(this, errorMessage)
                billingListener.onPurchaseError(
                    PurchaseErrorResult(
                        purchaseErrorType = PurchaseErrorType.SKU_INVALID,
                        errorMessage = errorMessage,
                    ),
                )
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                val debugMessage = billingResult.debugMessage
                // The check is a case-sensitive substring match on the library's debug text. When
                // it matches, the raw message becomes a PURCHASE_PENDING result.
                if (debugMessage.contains("pending purchase")) {
                    billingListener.onPurchaseError(
                        PurchaseErrorResult(
                            purchaseErrorType = PurchaseErrorType.PURCHASE_PENDING,
                            errorMessage = debugMessage,
                        ),
                    )
                } else {
                    sendGenericError(responseCode, billingResult)
                }
            }
            else -> {
                // Any code not listed above, for example SERVICE_UNAVAILABLE, ends as a generic
                // FAILED result.
                sendGenericError(responseCode, billingResult)
            }
        }
    }
}
