/*
 * Drives the library end to end the way a Unity game would, with Robolectric as the Android host.
 * It starts the stub collector and the stub receipt server, points the Topaz client and the
 * receipt verifier at their URLs, and loads the catalogue into the stub store. It then builds a
 * BillingActivity and initializes consent, analytics and billing on it, in that order. Each step
 * waits with awaitUntil for the upload or the Unity message that marks it done, so later steps
 * never race earlier ones.
 */
package com.beltatia.example

import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.PlayStore
import com.beltatia.awaitUntil
import com.beltatia.platform.services.analytics.topaz.Constants
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper
import com.beltatia.platform_unity.services.playerconsent.IPlayerConsentUnityAndroidCallbackBridge
import com.beltatia.platform_unity.services.playerconsent.PlayerConsentWrapper
import com.beltatia.platform_unity.services.purchases.BillingActivity
import com.beltatia.platform_unity.services.purchases.BillingWrapper
import com.beltatia.stubs.AnalyticsCollector
import com.beltatia.stubs.ReceiptServer
import com.beltatia.unity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the library as a Unity game does, with Robolectric as the Android host and the stand-ins
 * of stubs/ as the store and the servers. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    /**
     * The same JSON feeds both the stub store and the stub receipt server, so the two agree on
     * products; vip is the only subscription. priceMicros is the price times a million, so 2.99
     * becomes 2990000. Each dollar sign is followed by a digit, so the raw string keeps it literal
     * instead of reading a template.
     */
    private val catalogue = """[
        {"productId":"no_ads","type":"inapp","title":"No Ads","price":"$2.99","priceMicros":2990000,"currency":"USD"},
        {"productId":"gems","type":"inapp","title":"Gems","price":"$0.99","priceMicros":990000,"currency":"USD"},
        {"productId":"vip","type":"subs","title":"VIP","price":"$4.99","priceMicros":4990000,"currency":"USD","periodDays":30,"freeTrialDays":7}]"""

    @Test
    fun run() {
        // use closes both stubs when the run ends, even if a wait throws. The URLs below are set
        // inside both blocks, so every request the library makes during the run reaches a live
        // stub.
        AnalyticsCollector().use { collector ->
            ReceiptServer(catalogue).use { receiptServer ->
                Constants.COLLECTOR_URL = collector.url
                // These must be set before the Init calls below; while COLLECTOR_URL is null the
                // Topaz client uploads nothing.
                ReceiptVerifierServer.serverUrl = receiptServer.url
                // Loads the catalogue into the stub store before billing connects to it.
                PlayStore.reset(catalogue)

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("game://shop/offer"))
                // setup() takes the activity through create, start and resume before Init is
                // called, which is the state a game's activity is in.
                val activity = Robolectric.buildActivity(BillingActivity::class.java, intent).setup().get()

                // The bridge only prints what consent reports, in place of the calls that would
                // reach the game.
                PlayerConsentWrapper.Init(activity, object : IPlayerConsentUnityAndroidCallbackBridge {
                    override fun OnConsentStatusUpdated(consentStatus: Int) = println("Consent bridge received status $consentStatus")
                    override fun OnShouldAskForConsentUpdated(shouldAskForConsent: Boolean) = println("Consent bridge received shouldAsk $shouldAskForConsent")
                    override fun OnConsentResolved(consentStatus: Int) = println("Consent bridge received resolved $consentStatus")
                })

                AnalyticsWrapper.Init(activity, false, "example-app", "account-1", "install-1", "install-1",
                    "2026-12-01T10:00:00Z", "2026-12-01T10:00:00Z", "1.0", "1", false, 1)
                // LogEvent and TrackScreen only queue events in the Topaz client, and
                // TriggerAllEventsUpload hands them to a background uploader. The wait below is
                // therefore on the collector actually recording an upload.
                AnalyticsWrapper.LogEvent("level_start", mapOf("level" to "1"), false)
                AnalyticsWrapper.TrackScreen("main_menu")
                AnalyticsWrapper.TriggerAllEventsUpload()
                awaitUntil { collector.uploads.isNotEmpty() }

                // gems is passed apart from no_ads and vip; the wait below is for the Unity
                // message that the product list was loaded.
                BillingWrapper.Init(activity, arrayOf("no_ads", "vip"), arrayOf("gems"), arrayOf(), false)
                awaitUntil { unity("onProductsUpdateFinished").isNotEmpty() }
                println("Products: " + BillingWrapper.GetProductsList())
                BillingWrapper.BuyProduct(activity, "gems", "shop")
                // This step ends on onPurchaseError, so the run treats an error reply from the
                // stub store as the end of the gems purchase.
                awaitUntil { unity("onPurchaseError").isNotEmpty() }
                BillingWrapper.RestorePurchases()
                awaitUntil { unity("onPurchasesRestoreFinished").isNotEmpty() }
                // Counts the receipt checks that reached the stub server during the purchase and
                // the restore.
                println("Receipt server requests: ${receiptServer.requests.size}")
            }
        }
    }
}
