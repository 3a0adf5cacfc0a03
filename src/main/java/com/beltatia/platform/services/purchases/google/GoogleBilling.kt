/*
 * Wraps a Play Billing client behind IBilling. The constructor starts the connection, and when
 * setup reports OK it runs the setup runnable, then flushes the operations queued while
 * disconnected, all on one single-thread executor. Product details load with SUBS first, then
 * INAPP, and are stored in productsManager; the first product's currency code is then shared with
 * purchaseUpdated. Purchase and subscription requests wait until products are loaded, record the
 * current product and then launch the Play purchase flow. Queries and restores go through
 * PurchaseQuery, and finishing a transaction consumes the purchase before clearing its unfinished
 * record.
 */
package com.beltatia.platform.services.purchases.google

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.IBilling
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier

import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GoogleBilling internal constructor(
    private val billingClient: BillingClient,
    private val productIds: List<String>,
    private val billingAnalytics: BillingAnalytics,
    internal val billingListener: BillingListener,
    private val purchaseUpdated: PurchaseUpdatedListener,
    internal val purchaseHandler: UpdatePurchaseHandler,
    private val validator: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHandler: RetryHandler,
    private val debug: Boolean,
    private val productsManager: ProductsManager,
    private val purchaseConsumer: PurchaseConsumer,
    internal val unfinishedTransactionsManager: UnfinishedTransactionsManager,
    context: Context,
) : IBilling {

    /**
     * Tasks run here one at a time in submission order, so queued operations run after the setup
     * runnable submitted just before them; onDestroy shuts this executor down.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // Operations queued until the billing client is connected, keyed by tag
    private val pendingOperations: MutableMap<String, Runnable> = LinkedHashMap()
    /**
     * Stays empty until a product load succeeds; queryPurchases reads it when it builds the query,
     * so a query built before products load gets the empty value.
     */
    private var currencyCode = ""
    /**
     * Reports whether the client is ready, and only when it is, starts a product load and a
     * non-restore purchase query. `this` inside the Runnable lambda is the enclosing
     * GoogleBilling.
     */
    private val setupListener by lazy {
        Runnable {
            billingListener.onBillingStarted(checkIfBillingIsAvailable())
            if (checkIfBillingIsAvailable()) {
                startProductsListUpdate()
                queryPurchases(false, setupListenerCallback(this))
            }
        }
    }

    /**
     * Analytics is told of the start even when the product is missing, with price "Unknown". A
     * missing product then resets the retry wait, sends a FAILED error and throws, which the
     * request methods catch to stop. A found product becomes the current product with empty token
     * fields and zero for the numeric field.
     */
    @Throws(ProductNotAvailableException::class)
    private fun setupPurchase(productId: String, gameLocation: String, isSubs: Boolean) {
        val product = getProduct(productId)
        val price = product?.price ?: "Unknown"
        billingAnalytics.onPurchaseStarted(productId, gameLocation, currencyCode, price)
        if (product == null) {
            retryHandler.resetWaitTime()
            sendProductNotFoundEvent(productId)
            throw ProductNotAvailableException()
        }
        purchaseUpdated.currentProduct = PurchaseInfo(productId, "", "", isSubs, 0, false)
    }

    init {
        // The subscription cache is set up before the connection starts, so the setup callbacks
        // can rely on it.
        SubscriptionCache.Init(context, debug)
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val resultCode = result.responseCode
                Logger.log(this@GoogleBilling, "onBillingSetupFinished resultCode: ${BillingResponse.getByCode(resultCode).label}")
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    retryHandler.resetWaitTime()
                    executor.execute(setupListener)
                    // The map keeps insertion order, so queued work runs in request order. Each
                    // tag holds one entry: two restorePurchases calls made while disconnected
                    // leave one pending restore.
                    for ((_, value) in pendingOperations) {
                        executor.execute(value)
                    }
                    // Clearing after submitting keeps a later successful setup from running the
                    // same operations again.
                    pendingOperations.clear()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun sendProductNotFoundEvent(productId: String) {
        billingAnalytics.onProductNotLoaded()
        billingListener.onPurchaseError(
            PurchaseErrorResult(
                PurchaseErrorType.FAILED,
                "Product $productId not found",
            ),
        )
    }

    /**
     * Runs through executeWhenInitialized under the tag "updateProducts", so only the latest
     * pending load is kept before connection. With no product ids it returns at once without
     * calling onComplete or onProductsUpdateFinished.
     */
    private fun startProductsListUpdate(onComplete: () -> Unit = {}) {
        executeWhenInitialized("updateProducts", Runnable {
            if (productIds.isEmpty()) {
                return@Runnable
            }
            // INAPP is queried only after SUBS succeeds. A SUBS failure goes straight to the retry
            // path.
            productsManager.queryProductDetails(billingClient, BillingClient.ProductType.SUBS, productIds) { subsResult, subs ->
                val responseCode = subsResult.responseCode
                Logger.log(this@GoogleBilling, "onSkuDetailsResponse(SUBS) resultCode: ${BillingResponse.getByCode(responseCode).label}")
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    handleProductsListUpdateError(onComplete)
                    return@queryProductDetails
                }

                productsManager.queryProductDetails(billingClient, BillingClient.ProductType.INAPP, productIds) { inAppResult, inApps ->
                    val code = inAppResult.responseCode
                    Logger.log(this@GoogleBilling, "onSkuDetailsResponse(INAPP) response code: ${BillingResponse.getByCode(code).label}")
                    if (code == BillingClient.BillingResponseCode.OK) {
                        retryHandler.resetWaitTime()
                        // Both result lists are merged, in-app products first, before they are
                        // stored.
                        val all = inApps + subs
                        Logger.log(this@GoogleBilling, "Adding products, totalling ${all.size} products")
                        productsManager.addProducts(all)
                        with(getProductsList()) {
                            // The currency comes from the first entry of the stored list, and with
                            // an empty list it stays unchanged.
                            firstOrNull()?.let { setCurrencyCode(it.currencyCode) }
                        }
                        billingListener.onProductsUpdateFinished(true)
                        // onComplete is carried into each retry, so a purchase waiting on this
                        // load runs once a retried load succeeds, or when the retries give up.
                        onComplete()
                    } else {
                        handleProductsListUpdateError(onComplete)
                    }
                }
            }
        })
    }

    private fun queryPurchases(isRestore: Boolean, listener: OnQueryPurchasesListener) {
        // Each query gets its own RetryHandler backed by a new one-thread scheduled pool, separate
        // from the shared retryHandler used for product loads.
        executeWhenInitialized("queryPurchases", PurchaseQuery(billingClient, billingAnalytics, listener, currencyCode, RetryHandler(Executors.newScheduledThreadPool(1)), purchasedProductsManager, isRestore))
    }

    private fun handleProductsListUpdateError(onComplete: () -> Unit) {
        // The first lambda repeats the whole load, carrying the same onComplete; the second
        // reports the failure to the listener.
        retryHandler.retry(
            { startProductsListUpdate(onComplete) },
            {
                billingListener.onProductsUpdateFinished(false)
                // A purchase waiting on this load runs too, and ends in a "not found" error.
                onComplete()
            },
        )
    }

    /**
     * Only a failed launch is handled here: a non-OK code goes to analytics and comes back as a
     * FAILED purchase error with that code in its message.
     */
    private fun launchBillingFlow(activity: Activity, purchaseParams: BillingFlowParams.Builder) {
        Logger.log(this, "Google billing launching purchase")
        val result = billingClient.launchBillingFlow(activity, purchaseParams.build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            billingAnalytics.onPaymentFailed(
                result.responseCode,
                result.debugMessage,
            )
            billingListener.onPurchaseError(
                PurchaseErrorResult(
                    PurchaseErrorType.FAILED,
                    "Google SDK Failed with code ${result.responseCode}",
                ),
            )
        }
    }

    override fun checkIfBillingIsAvailable() = billingClient.isReady

    override fun finishTransaction(sku: String) {
        Logger.log(this, "Finishing transaction for $sku")
        // Without a stored purchase for the sku nothing happens. The unfinished-transaction
        // removal and the success event run only from the consume callback.
        getPurchase(sku)?.let { purchase ->
            purchaseConsumer.consumeProduct(purchase) {
                unfinishedTransactionsManager.removeUnfinishedTransaction(sku)
                billingAnalytics.onPurchaseSucceeded()
            }
        }
    }

    override fun getProduct(productId: String): ProductInfo? {
        Logger.log(this, "Retrieving product; productId=$productId")
        return productsManager.getProductInfo(productId)
    }

    override fun getProductsList(): List<ProductInfo> {
        return productsManager.getProductInfoList()
    }

    /**
     * Teardown order: stop the verifier, destroy the cache, end the client connection, then shut
     * the executor, which lets tasks already submitted finish.
     */
    @Synchronized
    override fun onDestroy() {
        validator.stopVerifier()
        SubscriptionCache.destroy()
        billingClient.endConnection()
        executor.shutdown()
    }

    override fun getPurchase(productId: String) = purchasedProductsManager.getPurchase(productId)

    override fun getPurchases(): List<PurchaseInfo> {
        return purchasedProductsManager.getPurchasedProducts()
    }

    override fun requestPurchase(
        productId: String,
        activity: Activity,
        gameLocation: String,
    ) {
        // With products already loaded, this runs at once on the caller's thread; otherwise it
        // runs after a load started here completes or gives up.
        executeWhenProductsLoaded(
            Runnable {
                Logger.log(this, "Requesting purchase; productId=$productId")
                try {
                    setupPurchase(productId, gameLocation, false)
                } catch (e: ProductNotAvailableException) {
                    return@Runnable
                }

                val purchaseParams = BillingFlowParams.newBuilder()
                productsManager.setDetails(purchaseParams, productId)
                launchBillingFlow(activity, purchaseParams)
            },
        )
    }

    override fun requestSubscription(
        productId: String,
        activity: Activity,
        gameLocation: String,
        idToReplace: String?,
    ) {
        executeWhenProductsLoaded(
            Runnable {
                Logger.log(this, "Requesting subscription; productId=$productId")
                try {
                    setupPurchase(productId, gameLocation, true)
                } catch (e: ProductNotAvailableException) {
                    return@Runnable
                }

                val purchaseParams = BillingFlowParams.newBuilder()
                productsManager.setDetails(purchaseParams, productId)

                // A null idToReplace is looked up as "". With no stored purchase the token is "",
                // no update params are set and a plain new subscription is launched.
                val purchaseToUpgrade: PurchaseInfo? = getPurchase(idToReplace ?: "")
                val tokenToReplace = purchaseToUpgrade?.token ?: ""

                if (tokenToReplace.isNotEmpty()) {
                    productsManager.setUpdateParams(purchaseParams, tokenToReplace)
                }

                launchBillingFlow(activity, purchaseParams)
            },
        )
    }

    override fun resetSubscriptionExpirations() {
        // Clears the verifier's subscriptions first, then the cached expirations.
        try {
            validator.removeAllSubscriptions()
            SubscriptionCache.getInstance().resetSubscriptionExpirations()
        } catch (e: Exception) {
            // In debug builds the failure is rethrown wrapped; otherwise it is only logged as a
            // warning.
            if (debug) {
                throw RuntimeException(e)
            }
            Logger.warn(this, e)
        }
    }

    override fun restorePurchases() {
        // Queued under "restorePurchases" while disconnected. Stored purchases and subscription
        // expirations are cleared before the query runs with isRestore set to true.
        executeWhenInitialized(
            "restorePurchases",
            Runnable {
                billingAnalytics.onRestoreRequested()
                Logger.log(this, "Restoring purchases")
                validator.removeAllPurchases()
                resetSubscriptionExpirations()
                queryPurchases(true, restorePurchasesCallback(this))
            },
        )
    }

    override fun updateProductsList() {
        Logger.log(this, "Updating product list")
        // Resetting the wait first makes a manual refresh start its retries from the initial
        // delay.
        retryHandler.resetWaitTime()
        startProductsListUpdate()
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        validator.setCustomPlayerIdProvider(provider)
    }

    fun setAdId(adId: String) {
        validator.setAdId(adId)
    }

    fun setPayloadBuilder(builder: PayloadBuilder?) {
        validator.setPayloadBuilder(builder)
    }

    private fun executeWhenInitialized(tag: String, runnable: Runnable) {
        // Ready clients run the work on the executor now; otherwise it waits in pendingOperations
        // under its tag until setup reports OK.
        if (checkIfBillingIsAvailable()) {
            executor.execute(runnable)
        } else {
            pendingOperations[tag] = runnable
        }
    }

    private fun executeWhenProductsLoaded(runnable: Runnable) {
        // An empty products manager triggers a fresh load that carries the request as its
        // completion.
        if (productsManager.isEmpty()) {
            startProductsListUpdate { runnable.run() }
        } else {
            runnable.run()
        }
    }

    /**
     * Keeps the local code and the purchase listener's code the same, so purchase analytics and
     * later queries use one currency.
     */
    private fun setCurrencyCode(value: String) {
        currencyCode = value
        purchaseUpdated.currencyCode = value
    }
}
