/*
 * Logs each billing callback and forwards it to the wrapped listener on the main thread, whatever
 * thread the billing code calls from. Each override logs on the calling thread, then queues the
 * matching call on the main looper, so the wrapped listener never runs on the caller's stack.
 * Purchase errors are also reported to analytics.
 */
package com.beltatia.platform.services.purchases.google

import android.os.Handler
import android.os.Looper
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics

internal class InternalGoogleBillingListener(
    private val wrappedListener: BillingListener,
    private val billingAnalytics: BillingAnalytics,
) : BillingListener {

    /**
     * Handler on the main looper runs posted calls one at a time in the order they were posted, so
     * the wrapped listener sees callbacks in the order this class received them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onBillingStarted(success: Boolean) {
        Logger.log(this, "onBillingStarted; success=$success")

        mainHandler.post {
            wrappedListener.onBillingStarted(success)
        }
    }

    override fun onException(e: Exception) {
        Logger.warn(this, "onException", e)

        mainHandler.post {
            wrappedListener.onException(e)
        }
    }

    override fun onProductsUpdateFinished(success: Boolean) {
        Logger.log(this, "onProductsUpdateFinished; success=$success")

        mainHandler.post {
            wrappedListener.onProductsUpdateFinished(success)
        }
    }

    override fun onPurchaseError(result: PurchaseErrorResult) {
        Logger.log(this, "onPurchaseError ${result.type}")

        mainHandler.post {
            wrappedListener.onPurchaseError(result)
        }

        // Runs at once on the calling thread rather than through the handler, so it can happen
        // before the wrapped listener sees the error; the enum ordinal is sent, so reordering the
        // error types changes the reported number.
        billingAnalytics.onPurchaseFailed(result.type.ordinal, result.errorMessage)
    }

    override fun onPurchaseSuccess(sku: String, orderId: String) {
        Logger.log(this, "onPurchaseSuccess")
        mainHandler.post {
            wrappedListener.onPurchaseSuccess(sku, orderId)
        }
    }

    override fun onPurchasesRestoreFinished(success: Boolean, purchases: List<PurchaseInfo>) {
        Logger.log(this, "onPurchasesRestoreFinished; success=$success")

        mainHandler.post {
            wrappedListener.onPurchasesRestoreFinished(success, purchases)
        }
    }

    override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) {
        Logger.log(this, "onSubscriptionExpirationUpdated")

        mainHandler.post {
            wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo)
        }
    }
}
