/*
 * Builds the Google billing stack from the settings' string-keyed property map. It reads the
 * product and consumable ids, the receipt verifier and an optional player id provider. It then
 * wires the listener, the retry handler, the purchase handlers and the Play BillingClient together
 * and hands them to GoogleBilling. The acknowledger and the consumer get the client only after it
 * is built, because the client needs the purchase listener chain first. Any type but GOOGLE gives
 * null.
 */
package com.beltatia.platform.services.purchases

import com.android.billingclient.api.BillingClient
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.GoogleBilling
import com.beltatia.platform.services.purchases.google.InternalGoogleBillingListener
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseConsumer
import com.beltatia.platform.services.purchases.google.PurchaseUpdatedListener
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.RetryHandler
import com.beltatia.platform.services.purchases.google.UnfinishedTransactionsManager
import com.beltatia.platform.services.purchases.google.UpdatePurchaseHandler
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier

import java.util.concurrent.Executors

/**
 * Assembles the billing of the type the settings name; null for NONE.
 */
internal object BillingManagerFactory {

    fun createBillingManager(settings: BillingManagerSettings): IBilling? {
        if (settings.getType() != BillingManagerType.GOOGLE) return null

        val context = settings.getContext()
        @Suppress("UNCHECKED_CAST")
        val products = settings.getProperty("productsKey") as? List<String> ?: emptyList()
        @Suppress("UNCHECKED_CAST")
        val consumables = settings.getProperty("consumablesKey") as? List<String> ?: emptyList()
        // receiptVerifier is required: if it is missing, this cast throws.
        val verifier = settings.getProperty("receiptVerifier") as ReceiptVerifier
        (settings.getProperty("customPlayerIdProvider") as? CustomPlayerIdProvider)?.let { verifier.setCustomPlayerIdProvider(it) }

        // Without analytics, billing events go to NoAnalytics, which logs and drops them.
        val billingAnalytics = BillingAnalytics(settings.analyticsManager ?: NoAnalytics)
        val listener = InternalGoogleBillingListener(settings.listener, billingAnalytics)
        // A single scheduler thread, shared by the acknowledger and the consumer for their
        // retries.
        val retryHandler = RetryHandler(Executors.newScheduledThreadPool(1))
        val purchasedProductsManager = PurchasedProductsManager()
        val unfinishedTransactionsManager = UnfinishedTransactionsManager(context)
        val acknowledger = PurchaseAcknowledger(retryHandler)
        val purchaseHandler = UpdatePurchaseHandler(verifier, purchasedProductsManager, acknowledger, unfinishedTransactionsManager, consumables, billingAnalytics, listener)
        val purchaseUpdated = PurchaseUpdatedListener(billingAnalytics, listener, purchaseHandler)
        // Purchase updates from the client go to purchaseUpdated, which passes them to
        // purchaseHandler.
        val billingClient = BillingClient.newBuilder(context).setListener(purchaseUpdated).enablePendingPurchases().build()
        // The acknowledger had to exist before purchaseHandler, so its client is set here; it and
        // the consumer need the client before any purchase arrives.
        acknowledger.billingClient = billingClient
        val consumer = PurchaseConsumer(consumables, billingAnalytics, purchasedProductsManager, retryHandler)
        consumer.billingClient = billingClient

        // Consumables are appended and duplicates removed, so an id given in both lists is fetched
        // once. For example, [no_ads, vip] and [gems] give [no_ads, vip, gems].
        return GoogleBilling(
            billingClient,
            (products + consumables).distinct(),
            billingAnalytics,
            listener,
            purchaseUpdated,
            purchaseHandler,
            verifier,
            purchasedProductsManager,
            retryHandler,
            settings.isDebug(),
            ProductsManager(),
            consumer,
            unfinishedTransactionsManager,
            context,
        )
    }

    /**
     * Stands for analytics when it was not initialized before billing: events go nowhere.
     */
    private object NoAnalytics : IAnalyticsManager {
        override fun sendEvent(name: String, params: Map<String, String>) {
            Logger.log(this, "Analytics not initialized; dropping $name")
        }

        /**
         * Nothing is stored, so every call behaves like a first send.
         */
        override fun sendEventOnce(name: String, params: Map<String, String>) = sendEvent(name, params)
        override fun addHeaderModifier(key: String, value: String) {}
        override fun trackScreen(name: String) {}
        override fun triggerAllEventsUpload() {}
    }
}
