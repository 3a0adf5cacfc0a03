/*
 * Runs BillingWrapper end to end against PlayStore and the receipt server: starting billing,
 * listing products, buying, finishing, replacing subscriptions and restoring. Each test starts
 * billing, drives the wrapper's static methods and checks the strings sent to Unity. A few tests
 * go below the wrapper: they build the purchase pipeline by hand or use reflection to replace the
 * retry scheduler, which isolates error mapping and retry behaviour.
 */
package com.beltatia.platform_unity.services.purchases

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStore
import com.beltatia.awaitUntil
import com.beltatia.platform.services.purchases.BillingManagerBuilder
import com.beltatia.platform.services.purchases.BillingManagerSettings
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseUpdatedListener
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.RetryHandler
import com.beltatia.platform.services.purchases.google.UnfinishedTransactionsManager
import com.beltatia.platform.services.purchases.google.UpdatePurchaseHandler
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.unity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BillingWrapperTest : BillingTestBase() {

    @Test
    fun initStartsBillingAndLoadsTheProducts() {
        startBilling()
        awaitUntil { unity("onBillingStarted").isNotEmpty() }
        assertEquals(listOf("true"), unity("onBillingStarted"))
        assertEquals(listOf("true"), unity("onProductsUpdateFinished"))
        assertTrue(BillingWrapper.IsAvailable())
    }

    @Test
    fun productsAreListedFetchedAndReloaded() {
        startBilling()
        // Each product string has six fields: title;sku;formatted price;currency;price in
        // micros;type. For example, $0.99 is 990000 micros.
        assertEquals("Gems;gems;\$0.99;USD;990000;IN_APP", BillingWrapper.GetProduct("gems"))
        assertEquals("VIP;vip;\$4.99;USD;4990000;SUBSCRIPTION", BillingWrapper.GetProduct("vip"))
        assertNull(BillingWrapper.GetProduct("unknown"))
        // Products are joined with "|" and their fields with ";". Field 1 is the sku, and sorting
        // makes the check independent of the order in the store.
        assertEquals(listOf("durable", "gems", "vip", "vip_plus"), BillingWrapper.GetProductsList().split("|").map { it.split(";")[1] }.sorted())
        BillingWrapper.UpdateProducts()
        // Reloading the products sends a second onProductsUpdateFinished. The wait for a size of 2
        // is the assertion here.
        awaitUntil { unity("onProductsUpdateFinished").size == 2 }
    }

    @Test
    fun aPurchaseEndsAsThePlayerPays() {
        startBilling()
        assertTrue(buy("gems", paid = false).startsWith("onPurchaseError:USER_CANCELED;"))
        assertTrue(buy("durable", paid = false).startsWith("onPurchaseError:USER_CANCELED;"))
        // A paid flow returns the sku and an order id made of "GPA." followed by hex digits and
        // dashes.
        assertTrue(buy("gems", paid = true).matches(Regex("onPurchaseSuccess:gems;GPA\\.[-0-9a-f]+;")))
        assertTrue(buy("durable", paid = true).startsWith("onPurchaseSuccess:durable;GPA."))
        // A sku that is not in the catalogue fails with FAILED and a message naming the product,
        // even though the flow was paid.
        assertEquals("onPurchaseError:FAILED;Product unknown not found;", buy("unknown", paid = true))
    }

    @Test
    fun finishingAConsumableConsumesIt() {
        startBilling()
        buy("gems", paid = true)
        // Finishing a consumable consumes it, so no purchase remains and the same sku can be
        // bought again.
        BillingWrapper.FinishTransaction("gems")
        assertNull(BillingWrapper.GetPurchase("gems"))
        assertTrue("purchases:FlowEnd_PurchaseSucceeded" in analytics.names)
        assertTrue(buy("gems", paid = true).startsWith("onPurchaseSuccess:gems;"))
    }

    @Test
    fun aConsumableCanBeBoughtAgainAndADurableCannot() {
        startBilling()
        buy("gems", paid = true)
        buy("durable", paid = true)
        BillingWrapper.FinishTransaction("gems")
        BillingWrapper.FinishTransaction("durable")
        assertTrue(buy("gems", paid = true).startsWith("onPurchaseSuccess:gems;"))
        // A durable stays owned after FinishTransaction, so a second purchase is refused with
        // PRODUCT_ALREADY_OWNED and GetPurchase still returns it.
        assertTrue(buy("durable", paid = true).startsWith("onPurchaseError:PRODUCT_ALREADY_OWNED;"))
        assertTrue(BillingWrapper.GetPurchase("durable") != null)
    }

    @Test
    fun aSubscriptionIsBoughtAndReplaced() {
        startBilling()
        assertTrue(buy("vip", paid = true, subscription = true).startsWith("onPurchaseSuccess:vip;"))
        assertTrue(buy("vip_plus", paid = true, subscription = true, oldSku = "vip").startsWith("onPurchaseSuccess:vip_plus;"))
        // The second start reloads owned purchases from PlayStore. Replacing vip with vip_plus
        // through the old sku leaves only vip_plus owned.
        startBilling()
        assertNull(BillingWrapper.GetPurchase("vip"))
        assertTrue(BillingWrapper.GetPurchase("vip_plus")!!.startsWith("vip_plus;GPA."))
    }

    @Test
    fun getPurchaseGivesSkuOrderAndToken() {
        startBilling()
        assertNull(BillingWrapper.GetPurchase("durable"))
        // Splitting "onPurchaseSuccess:durable;GPA.x;" on ":" and ";" gives [onPurchaseSuccess,
        // durable, GPA.x, ""], so index 2 is the order id.
        val orderId = buy("durable", paid = true).split(":", ";")[2]
        // The purchase string is sku;order id;token, and the token has 36 hex-and-dash characters
        // in UUID form.
        assertTrue(BillingWrapper.GetPurchase("durable")!!.matches(Regex("durable;$orderId;[-0-9a-f]{36}")))
    }

    @Test
    fun restoreSendsTheOwnedItems() {
        startBilling()
        val orderId = buy("durable", paid = true).split(":", ";")[2]
        BillingWrapper.RestorePurchases()
        awaitUntil { unity("onPurchasesRestoreFinished").isNotEmpty() }
        // Restore reports a success flag and one sku/orderId object for each owned item.
        assertEquals("{\"success\":true,\"purchases\":[{\"sku\":\"durable\",\"orderId\":\"$orderId\"}]}", unity("onPurchasesRestoreFinished").single())
    }

    @Test
    fun theBuilderTakesOneStoreAndNeedsOne() {
        val settings = { BillingManagerSettings(activity, analytics, BillingWrapper.UnityBillingListener()) }
        // The builder accepts only one store: calling withGoogle twice throws, and building with
        // no store throws too.
        assertThrows(IllegalStateException::class.java) { BillingManagerBuilder(settings()).withGoogle().withGoogle() }
        assertThrows(IllegalStateException::class.java) { BillingManagerBuilder(settings()).build() }
    }

    @Test
    fun storeErrorsBecomePurchaseErrorsByCode() {
        val listener = BillingWrapper.UnityBillingListener()
        val billingAnalytics = BillingAnalytics(analytics)
        val retryHandler = RetryHandler(Executors.newScheduledThreadPool(1))
        // The update pipeline is wired by hand, without Init, so only the mapping from store
        // result codes to Unity errors is exercised.
        val handler = UpdatePurchaseHandler(ReceiptVerifierServer(), PurchasedProductsManager(), PurchaseAcknowledger(retryHandler), UnfinishedTransactionsManager(activity), emptyList(), billingAnalytics, listener)
        val purchaseUpdated = PurchaseUpdatedListener(billingAnalytics, listener, handler)
        UnityPlayer.messages.clear()
        // DEVELOPER_ERROR splits on its message: "has a pending purchase" maps to PURCHASE_PENDING
        // and anything else to FAILED. ITEM_UNAVAILABLE maps to SKU_INVALID.
        listOf(
            BillingResponseCode.ITEM_ALREADY_OWNED to "", BillingResponseCode.ITEM_UNAVAILABLE to "",
            BillingResponseCode.DEVELOPER_ERROR to "has a pending purchase", BillingResponseCode.DEVELOPER_ERROR to "bad",
            BillingResponseCode.ERROR to "", BillingResponseCode.USER_CANCELED to "",
        ).forEachIndexed { index, (code, message) ->
            purchaseUpdated.onPurchasesUpdated(BillingResult(code, message), null)
            // The test waits for each error before sending the next one, so the order of the
            // assertion below matches the order of the list.
            awaitUntil { unity("onPurchaseError").size == index + 1 }
        }
        assertEquals(
            listOf("PRODUCT_ALREADY_OWNED", "SKU_INVALID", "PURCHASE_PENDING", "FAILED", "FAILED", "USER_CANCELED"),
            unity("onPurchaseError").map { it.substringBefore(";") },
        )
        // Exactly two of the six results are expected to record a PreValidation_PaymentFailed
        // event.
        assertEquals(2, analytics.names.count { it == "purchases:PreValidation_PaymentFailed" })
    }

    @Test
    fun aRetriedProductLoadStillRunsTheWaitingPurchase() {
        // The first two product queries fail. A purchase issued before the products have loaded
        // waits for the load to be retried, and then succeeds.
        PlayStore.failNextProductQueries(2)
        startBilling(wait = false)
        assertTrue(buy("gems", paid = true).startsWith("onPurchaseSuccess:gems;"))
    }

    @Test
    fun aPurchaseWaitingOnAProductLoadThatNeverSucceedsEndsInAnError() {
        // Every product query fails, so the loading never succeeds. The purchase that is waiting
        // for it must end with FAILED and "Product gems not found".
        PlayStore.failNextProductQueries(Int.MAX_VALUE)
        startBilling(wait = false)
        skipRetryWaits()
        assertEquals("onPurchaseError:FAILED;Product gems not found;", buy("gems", paid = true))
        // Two failed product reports reach Unity before loading gives up.
        awaitUntil { unity("onProductsUpdateFinished") == listOf("false", "false") }
    }

    /** Cuts the retry waits (1 to 32 s) to none: the billing's retry handler gets a scheduler that runs at once. */
    private fun skipRetryWaits() {
        // getDeclaredField only searches the runtime class itself, not its superclasses, so each
        // name must be declared on the exact class of the object.
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }
        val billing = BillingWrapper.instance.field("billing").get(BillingWrapper.instance)
        val retryHandler = billing.field("retryHandler").get(billing)
        // The replacement executor passes a delay of zero to both schedule overloads, so retries
        // run at once instead of after their waits.
        retryHandler.field("scheduledExecutor").set(retryHandler, object : ScheduledThreadPoolExecutor(1) {
            override fun schedule(command: Runnable, delay: Long, unit: TimeUnit) = super.schedule(command, 0, unit)
            override fun <V> schedule(callable: Callable<V>, delay: Long, unit: TimeUnit) = super.schedule(callable, 0, unit)
        })
    }

    @Test
    fun whatWasNeverDeliveredOrFinishedIsHandedOnAgainAtStart() {
        startBilling()
        buy("gems", paid = true)
        buy("vip", paid = true, subscription = true)
        BillingWrapper.FinishTransaction("vip")
        // Nothing listens on port 1 of the loopback address, so checking the durable's receipt
        // fails and the durable is never delivered.
        ReceiptVerifierServer.serverUrl = "http://127.0.0.1:1/verify"
        assertTrue(buy("durable", paid = true).startsWith("onPurchaseError:FAILED;"))
        ReceiptVerifierServer.serverUrl = receiptServer.url
        startBilling()
        // At the next start, gems (delivered but never finished) and durable (never delivered) are
        // both sent to Unity again. vip was finished, so it is not.
        awaitUntil { unity("onPurchaseSuccess").size == 2 }
        assertEquals(listOf("durable", "gems"), unity("onPurchaseSuccess").map { it.substringBefore(";") }.sorted())
    }
}
