/*
 * Runs a receipt check for each purchased item and routes each answer, which may arrive on any
 * thread, to owned-set updates, acknowledgement, analytics and listener calls. A restore counts
 * the answers down with an atomic counter and reports once, when the last answer has been handled.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/**
 * Checks each purchased item with the receipt verifier. A valid one is kept as owned, acknowledged
 * unless it is a consumable, kept as unfinished and reported to the listener; a restore collects
 * them and reports them all at the end instead. An invalid one, or one that could not be checked,
 * ends in a purchase error (a restore only counts it in analytics).
 */
internal class UpdatePurchaseHandler(
    private val receiptVerifier: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager,
    private val consumableSkus: List<String>,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
) {

    fun handlePurchasesUpdate(responseCode: Int, purchases: List<PurchaseCompat>, isRestore: Boolean) {
        // Outside a restore, a failed query reports nothing. A restore still has to end, so it
        // ends unsuccessful.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            if (isRestore) billingListener.onPurchasesRestoreFinished(false, emptyList())
            return
        }
        // Pending purchases wait until the store reports them purchased.
        val purchased = purchases.filter { it.purchaseState == PurchaseCompat.PURCHASED }
        // Synchronized because verifier answers and acknowledgement callbacks may add to it from
        // different threads.
        val restored = Collections.synchronizedList(mutableListOf<PurchaseInfo>())
        // Each purchase calls onChecked exactly once on every branch. With three purchases the
        // count goes 3, 2, 1, 0, and the restore finishes on the last answer, whichever thread
        // gives it.
        val remaining = AtomicInteger(purchased.size)
        val onChecked = {
            if (remaining.decrementAndGet() == 0 && isRestore) finishRestore(restored)
        }
        // With nothing to check, no answer would ever bring the count to zero, so an empty restore
        // is finished here.
        if (purchased.isEmpty() && isRestore) finishRestore(restored)

        purchased.forEach { purchase ->
            receiptVerifier.verify(purchase) { result, errorCode, reason ->
                Logger.log(this, "Receipt check of ${purchase.productId}: $result $reason")
                when (result) {
                    ReceiptVerifier.Result.VALID -> onValid(purchase, isRestore, restored, onChecked)
                    ReceiptVerifier.Result.NOT_VALID -> {
                        // Dropped from the owned set by sku, even though PurchaseQuery counted it
                        // as owned.
                        purchasedProductsManager.removePurchaseInfo(PurchaseMapper.mapToPurchaseInfo(purchase))
                        if (isRestore) {
                            billingAnalytics.onRestoreReceiptNotValidated(purchase, errorCode, reason)
                        } else {
                            billingAnalytics.onReceiptNotValidated(errorCode, reason)
                            sendError("The receipt of ${purchase.productId} is not valid: $reason")
                        }
                        onChecked()
                    }
                    ReceiptVerifier.Result.FAILED -> {
                        if (isRestore) {
                            billingAnalytics.onRestoreFailedToValidate(purchase, errorCode, reason)
                        } else {
                            billingAnalytics.onFailedToValidate(errorCode, reason)
                            sendError("The receipt of ${purchase.productId} could not be checked: $reason")
                        }
                        onChecked()
                    }
                }
            }
        }
    }

    private fun onValid(purchase: PurchaseCompat, isRestore: Boolean, restored: MutableList<PurchaseInfo>, onChecked: () -> Unit) {
        val purchaseInfo = PurchaseMapper.mapToPurchaseInfo(purchase)
        purchasedProductsManager.addPurchase(purchaseInfo)
        // The verifier has filled in the expiry by now. The listener hears only when the expiry is
        // new or changed, and SubscriptionCache must already be set up.
        if (purchase.isSubscription && SubscriptionCache.getInstance().updateSubscription(purchase)) {
            billingListener.onSubscriptionExpirationUpdated(purchaseInfo)
        }
        if (isRestore) billingAnalytics.onRestoreReceiptValidated(purchase) else billingAnalytics.onReceiptValidated()

        val deliver = {
            if (isRestore) {
                restored += purchaseInfo
            } else {
                // Marked unfinished before the game is told, so if the app dies after this line
                // the next startup query hands the purchase on again.
                unfinishedTransactionsManager.addUnfinishedTransaction(purchase.productId)
                billingListener.onPurchaseSuccess(purchase.productId, purchase.orderId)
            }
            onChecked()
        }
        // Consumables are consumed when the game finishes the transaction, which acknowledges them.
        if (purchase.productId in consumableSkus) deliver() else purchaseAcknowledger.acknowledgePurchase(purchase, deliver)
    }

    private fun sendError(message: String) {
        billingListener.onPurchaseError(PurchaseErrorResult(PurchaseErrorType.FAILED, message))
    }

    private fun finishRestore(restored: List<PurchaseInfo>) {
        billingAnalytics.onRestoreSucceeded()
        // Hands over a copy rather than the shared synchronized list.
        billingListener.onPurchasesRestoreFinished(true, restored.toList())
    }
}
