/*
 * Gives billing tests a shared setup that resets PlayStore to CATALOGUE before each test, points
 * ReceiptVerifierServer at the local ReceiptServer and installs a RecordingAnalytics. After each
 * test it closes whichever receipt server is current. startBilling and buy drive BillingWrapper
 * through the same static entry points the game uses, and read the outcome back from
 * UnityPlayer.messages.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import com.android.billingclient.api.PlayStore
import com.beltatia.CATALOGUE
import com.beltatia.RecordingAnalytics
import com.beltatia.awaitUntil
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper
import com.beltatia.stubs.ReceiptServer
import com.beltatia.unity
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric

/** Billing started through BillingWrapper as Unity starts it, against the Play and receipt server stand-ins. */
abstract class BillingTestBase {
    /**
     * This is a var because tests may replace it, for example with a server that signs with
     * another key. tearDown closes the current one.
     */
    protected var receiptServer = ReceiptServer(CATALOGUE)
    protected val analytics = RecordingAnalytics()
    protected val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        PlayStore.reset(CATALOGUE)
        ReceiptVerifierServer.serverUrl = receiptServer.url
        AnalyticsWrapper.instance = analytics
    }

    @After
    fun tearDown() = receiptServer.close()

    /** Starts billing as a game does at each launch, and waits for the products. */
    protected fun startBilling(wait: Boolean = true) {
        UnityPlayer.messages.clear()
        // Nulling the singleton makes Init start a new BillingWrapper, so calling startBilling
        // twice simulates a second launch of the game.
        BillingWrapper.instance = null
        BillingWrapper.Init(activity, arrayOf("durable", "vip", "vip_plus"), arrayOf("gems"), arrayOf(), false)
        if (wait) awaitUntil { unity("onProductsUpdateFinished").isNotEmpty() }
    }

    /** Buys and returns what Unity got: "onPurchaseSuccess:sku;orderId;" or "onPurchaseError:TYPE;message;". */
    protected fun buy(sku: String, paid: Boolean, subscription: Boolean = false, oldSku: String? = null): String {
        // Only messages after this index are searched, so a reply from an earlier purchase is
        // never taken for this one.
        val before = UnityPlayer.messages.size
        // payNextFlow must come before the buy call, because a billing flow that was not marked as
        // paid answers USER_CANCELED.
        if (paid) PlayStore.payNextFlow()
        if (subscription) BillingWrapper.BuySubscription(activity, sku, "shop", oldSku) else BillingWrapper.BuyProduct(activity, sku, "shop")
        val result = { UnityPlayer.messages.drop(before).firstOrNull { ".onPurchaseSuccess:" in it || ".onPurchaseError:" in it } }
        awaitUntil { result() != null }
        // The reply is stripped of everything up to its first dot. For example, a message
        // "X.onPurchaseSuccess:gems;GPA.1;" becomes "onPurchaseSuccess:gems;GPA.1;".
        return result()!!.substringAfter('.')
    }
}
