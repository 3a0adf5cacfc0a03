// Stand-in for the Google Play store behind the BillingClient stand-in. Its catalogue is given as
// data (reset), every purchase flow answers unpaid (USER_CANCELED) unless a test's own call to
// payNextFlow() says that the next one is paid, and what is bought is kept as owned, signed with a
// key that the receipt server stand-in shares.
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object PlayStore {
    const val SIGNING_KEY = "play-store-stand-in-key"

    private class Owned(val type: String, val receipt: JSONObject)

    private var catalogue = JSONArray()
    private val owned = mutableListOf<Owned>()
    private var nextFlowPaid = false
    private var failingQueries = 0

    /**
     * Opens the store anew with no purchases. The catalogue is a JSON array of products:
     * productId, type ("inapp" or "subs"), title, price, priceMicros, currency; a subscription
     * also has the periodDays and freeTrialDays that the receipt server stand-in reads.
     */
    @JvmStatic
    @Synchronized
    fun reset(catalogueJson: String) {
        catalogue = JSONArray(catalogueJson)
        owned.clear()
        nextFlowPaid = false
        failingQueries = 0
    }

    /** The next purchase flow is paid instead of canceled. */
    @JvmStatic
    @Synchronized
    fun payNextFlow() {
        nextFlowPaid = true
    }

    /** The next product queries answer SERVICE_UNAVAILABLE. */
    @JvmStatic
    @Synchronized
    fun failNextProductQueries(count: Int) {
        failingQueries = count
    }

    /** The signature of a receipt: HMAC-SHA256 with the key, in Base64. */
    @JvmStatic
    fun sign(receipt: String, key: String = SIGNING_KEY): String {
        // Google Play signs purchase data with its RSA private key, which an app checks with its
        // public key; this stub uses an HMAC over the receipt with a key that the receipt server
        // stub also holds.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return Base64.getEncoder().encodeToString(mac.doFinal(receipt.toByteArray()))
    }

    @Synchronized
    internal fun nextQueryCode(): Int {
        if (failingQueries == 0) return BillingClient.BillingResponseCode.OK
        failingQueries--
        return BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
    }

    @Synchronized
    internal fun productDetails(products: List<QueryProductDetailsParams.Product>): List<ProductDetails> =
        (0 until catalogue.length()).map { catalogue.getJSONObject(it) }
            .filter { entry -> products.any { it.productId == entry.getString("productId") && it.productType == entry.getString("type") } }
            .map { entry ->
                val id = entry.getString("productId")
                val price = entry.getString("price")
                val micros = entry.getLong("priceMicros")
                val currency = entry.getString("currency")
                if (entry.getString("type") == BillingClient.ProductType.SUBS) {
                    // Only one pricing phase is built, from the full price; periodDays and
                    // freeTrialDays are not read here, whereas Google Play lists a free trial as
                    // its own zero-priced phase ahead of the recurring one.
                    val phase = ProductDetails.PricingPhase(price, micros, currency)
                    val offer = ProductDetails.SubscriptionOfferDetails("offer-$id", ProductDetails.PricingPhases(listOf(phase)))
                    ProductDetails(id, BillingClient.ProductType.SUBS, entry.getString("title"), null, listOf(offer))
                } else {
                    val offer = ProductDetails.OneTimePurchaseOfferDetails(price, micros, currency)
                    ProductDetails(id, BillingClient.ProductType.INAPP, entry.getString("title"), offer, null)
                }
            }

    @Synchronized
    internal fun ownedPurchases(type: String): List<Purchase> =
        owned.filter { it.type == type }.map { signed(it.receipt) }

    @Synchronized
    internal fun purchase(packageName: String, details: ProductDetails, oldToken: String?, deliver: (BillingResult, List<Purchase>?) -> Unit) {
        if (owned.any { it.receipt.getString("productId") == details.productId }) {
            deliver(BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null)
            return
        }
        if (!nextFlowPaid) {
            deliver(BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled"), null)
            return
        }
        nextFlowPaid = false
        owned.removeAll { it.receipt.getString("purchaseToken") == oldToken }
        val receipt = JSONObject()
            .put("orderId", "GPA." + UUID.randomUUID())
            .put("packageName", packageName)
            .put("productId", details.productId)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 0)
            .put("purchaseToken", UUID.randomUUID().toString())
            .put("acknowledged", false)
            .put("autoRenewing", details.productType == BillingClient.ProductType.SUBS)
        // A purchase stays owned whether or not it is ever acknowledged, unlike Google Play, which
        // refunds and revokes purchases that are not acknowledged within three days.
        owned += Owned(details.productType, receipt)
        deliver(BillingResult(BillingClient.BillingResponseCode.OK), listOf(signed(receipt)))
    }

    @Synchronized
    internal fun acknowledge(token: String): Int {
        val record = owned.find { it.receipt.getString("purchaseToken") == token }
            ?: return BillingClient.BillingResponseCode.ITEM_NOT_OWNED
        record.receipt.put("acknowledged", true)
        return BillingClient.BillingResponseCode.OK
    }

    @Synchronized
    internal fun consume(token: String): Int =
        if (owned.removeAll { it.receipt.getString("purchaseToken") == token }) BillingClient.BillingResponseCode.OK
        else BillingClient.BillingResponseCode.ITEM_NOT_OWNED

    private fun signed(receipt: JSONObject): Purchase {
        val json = receipt.toString()
        return Purchase(json, sign(json))
    }
}
