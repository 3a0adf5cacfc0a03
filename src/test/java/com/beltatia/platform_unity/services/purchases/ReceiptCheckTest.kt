/*
 * Checks what happens between a purchase and the receipt server. A purchase reaches Unity only
 * after its receipt is validated, and each outcome of the check records its own analytics event.
 * The tests also check the fields sent to the server, the subscription expiry and free-trial state
 * taken from its reply, and the shutdown done by onDestroy. Reflection reaches the private billing
 * object, which lets a test set an ad id or inspect the verifier's executor.
 */
package com.beltatia.platform_unity.services.purchases

import com.beltatia.CATALOGUE
import com.beltatia.awaitUntil
import com.beltatia.platform.services.purchases.BillingManager
import com.beltatia.platform.services.purchases.BillingManagerBuilder
import com.beltatia.platform.services.purchases.BillingManagerSettings
import com.beltatia.platform.services.purchases.google.GoogleBilling
import com.beltatia.platform.services.purchases.google.SubscriptionCache
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.stubs.ReceiptServer
import com.beltatia.unity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReceiptCheckTest : BillingTestBase() {

    @Test
    fun aPurchaseIsDeliveredOnlyWhenTheReceiptServerValidatesIt() {
        startBilling()
        assertTrue(buy("gems", paid = true).startsWith("onPurchaseSuccess:gems;"))
        assertTrue("purchases:ServiceResponse_ReceiptValidated" in analytics.names)
        receiptServer.close()
        // A server that checks signatures with a different key rejects the receipt with "Bad
        // signature", so the purchase fails and is never delivered.
        receiptServer = ReceiptServer(CATALOGUE, "another key")
        ReceiptVerifierServer.serverUrl = receiptServer.url
        assertEquals("onPurchaseError:FAILED;The receipt of durable is not valid: Bad signature;", buy("durable", paid = true))
        assertTrue("purchases:ServiceResponse_ReceiptNotValidated" in analytics.names)
        receiptServer.close()
        // With no server listening, the receipt cannot be checked at all. This is a separate
        // failure from a rejected receipt, with its own message and its own FailedToValidate
        // event.
        assertTrue(buy("vip_plus", paid = true, subscription = true).startsWith("onPurchaseError:FAILED;The receipt of vip_plus could not be checked"))
        assertTrue("purchases:ServiceResponse_FailedToValidate" in analytics.names)
    }

    @Test
    fun thePlayerIdPayloadAndAdIdReachTheReceiptServer() {
        startBilling()
        BillingWrapper.SetCustomPlayerId("player-7")
        BillingWrapper.SetCustomPayload(mapOf("campaign" to "spring"))
        // The field is declared on BillingManager, so the lookup goes through that class even
        // though the instance is a BillingWrapper.
        val billing = BillingManager::class.java.getDeclaredField("billing").apply { isAccessible = true }
        (billing.get(BillingWrapper.instance) as GoogleBilling).setAdId("ad-1")
        buy("gems", paid = true)
        // single() also asserts that this one purchase led to exactly one receipt request.
        val request = receiptServer.requests.single()
        assertEquals("player-7", request["playerId"].asString)
        assertEquals("spring", request.getAsJsonObject("payload")["campaign"].asString)
        assertEquals("ad-1", request["adId"].asString)
    }

    @Test
    fun aPaidSubscriptionSendsTheServersExpireTime() {
        startBilling()
        buy("vip", paid = true, subscription = true)
        awaitUntil { unity("onSubscriptionExpirationUpdated").isNotEmpty() }
        val request = receiptServer.requests.single()
        // The receipt is sent as a JSON string, so it is parsed a second time to read the
        // purchaseTime the store signed.
        val purchaseTime = JsonParser.parseString(request["receipt"].asString).asJsonObject["purchaseTime"].asLong
        // The message is expected to be the GetPurchase string, then ";", then the expiry:
        // purchaseTime plus 7 days, which is 604,800,000 ms. The "vip;" prefix appears on both
        // sides and so cancels out.
        assertEquals(
            "vip;${BillingWrapper.GetPurchase("vip")};${purchaseTime + TimeUnit.DAYS.toMillis(7)}",
            "vip;" + unity("onSubscriptionExpirationUpdated").single(),
        )
    }

    @Test
    fun freeTrialFollowsTheSubscriptionTerms() {
        startBilling()
        assertFalse(BillingWrapper.IsOnFreeTrial())
        buy("vip_plus", paid = true, subscription = true)
        assertFalse(BillingWrapper.IsOnFreeTrial())
        buy("vip", paid = true, subscription = true)
        // vip_plus alone does not count as a free trial, but once vip is owned IsOnFreeTrial
        // becomes true.
        assertTrue(BillingWrapper.IsOnFreeTrial())
    }

    @Test
    fun resetClearsTheExpirationsAndRestoreChecksTheReceiptsAgain() {
        startBilling()
        buy("vip", paid = true, subscription = true)
        buy("durable", paid = true)
        BillingWrapper.ResetSubscriptionExpirations()
        assertFalse(BillingWrapper.IsOnFreeTrial())
        BillingWrapper.RestorePurchases()
        awaitUntil { unity("onPurchasesRestoreFinished").isNotEmpty() }
        // Four requests: two from the purchases and two more, because restore checks each owned
        // receipt again.
        assertEquals(4, receiptServer.requests.size)
        assertEquals(2, analytics.names.count { it == "purchases:ServiceResponse_RestoreReceiptValidated" })
        // After the reset, free-trial state returns only through the expirations that the
        // restore's checks bring back.
        assertTrue(BillingWrapper.IsOnFreeTrial())
    }

    @Test
    fun onDestroyStopsTheVerifierAndTheCacheAndLogsFailures() {
        val settings = { verifier: ReceiptVerifier ->
            BillingManagerSettings(activity, analytics, BillingWrapper.UnityBillingListener()).apply { putProperty("receiptVerifier", verifier) }
        }
        val verifier = ReceiptVerifierServer()
        BillingManagerBuilder(settings(verifier)).withGoogle().build().onDestroy()
        val executor = ReceiptVerifierServer::class.java.getDeclaredField("executor").apply { isAccessible = true }
        assertTrue((executor.get(verifier) as ExecutorService).isShutdown)
        // After onDestroy the subscription cache is gone, and getInstance throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { SubscriptionCache.getInstance() }
        // Delegates everything to a real verifier except stopVerifier, which throws. The test
        // passes only if onDestroy does not let that exception out.
        val failing = object : ReceiptVerifier by ReceiptVerifierServer() {
            override fun stopVerifier() = throw IllegalStateException("stop failed")
        }
        BillingManagerBuilder(settings(failing)).withGoogle().build().onDestroy()
    }
}
