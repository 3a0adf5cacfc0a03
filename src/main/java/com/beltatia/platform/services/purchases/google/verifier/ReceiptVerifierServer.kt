/*
 * Implements ReceiptVerifier by posting each receipt to serverUrl from one worker thread and
 * reading back a JSON answer, whose fields are written into the purchase before the callback runs.
 * Passing purchases are cached by id, so a second check of the same purchase copies the stored
 * fields instead of calling the server. The remove methods clear that cache.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.ReceiptType
import com.beltatia.platform.services.purchases.google.PurchaseCompat

import org.json.JSONObject

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Checks each receipt with the receipt server, as JSON over HTTP on its own worker thread. Purchases
 * that passed are kept and answered again without asking the server.
 */
class ReceiptVerifierServer : ReceiptVerifier {

    companion object {
        /**
         * The receipt server's URL; while it is null no check can be made.
         */
        @JvmStatic
        var serverUrl: String? = null
    }

    /**
     * One thread runs the checks one after another, in the order asked, and every callback runs on
     * it.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "ReceiptVerifierServer") }
    private val checkedPurchases = ConcurrentHashMap<String, PurchaseCompat>()

    @Volatile
    private var customPlayerIdProvider: CustomPlayerIdProvider? = null

    @Volatile
    private var payloadBuilder: PayloadBuilder? = null

    @Volatile
    private var adId: String? = null

    override fun verify(purchase: PurchaseCompat, onResult: (ReceiptVerifier.Result, Int, String) -> Unit) {
        executor.execute {
            // The cached answer is copied onto the object passed in, because the caller reads the
            // fields off that object, not the cached one.
            val checked = checkedPurchases[purchase.id]
            if (checked != null) {
                copyAnswer(checked, purchase)
                onResult(ReceiptVerifier.Result.VALID, 0, "")
                return@execute
            }
            try {
                // A missing URL is thrown and caught below, so the check ends as FAILED with code
                // -1.
                val connection = URL(serverUrl ?: throw IOException("No receipt server URL is set")).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(request(purchase).toString().toByteArray()) }
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    onResult(ReceiptVerifier.Result.FAILED, code, "The receipt server answered $code")
                    return@execute
                }
                val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                // getBoolean throws when valid is absent, which also ends the check as FAILED with
                // code -1.
                if (!answer.getBoolean("valid")) {
                    onResult(ReceiptVerifier.Result.NOT_VALID, code, answer.optString("reason"))
                    return@execute
                }
                // Absent fields fall back to 0, false and PRODUCTION. A receiptType name the enum
                // lacks throws, and the check ends as FAILED.
                purchase.subscriptionExpireTime = answer.optLong("expireTime")
                purchase.isFreeTrial = answer.optBoolean("freeTrial")
                purchase.receiptType = ReceiptType.valueOf(answer.optString("receiptType", ReceiptType.PRODUCTION.name))
                checkedPurchases[purchase.id] = purchase
                onResult(ReceiptVerifier.Result.VALID, 0, "")
            } catch (e: Exception) {
                onResult(ReceiptVerifier.Result.FAILED, -1, e.toString())
            }
        }
    }

    /**
     * org.json drops a key whose value is put as null, so with no provider, builder or ad id those
     * keys are left out. A payload that is not a JSON object makes the check fail.
     */
    private fun request(purchase: PurchaseCompat) = JSONObject()
        .put("receipt", purchase.originalJson)
        .put("signature", purchase.signature)
        .put("sku", purchase.productId)
        .put("token", purchase.token)
        .put("itemType", purchase.itemType)
        .put("playerId", customPlayerIdProvider?.onCustomPlayerIdRequested())
        .put("payload", payloadBuilder?.onPayloadRequested()?.let { JSONObject(it) })
        .put("adId", adId)

    private fun copyAnswer(from: PurchaseCompat, to: PurchaseCompat) {
        to.subscriptionExpireTime = from.subscriptionExpireTime
        to.isFreeTrial = from.isFreeTrial
        to.receiptType = from.receiptType
    }

    override fun stopVerifier() {
        // Checks still queued are discarded, and their callbacks never run.
        executor.shutdownNow()
    }

    override fun removeAllPurchases() {
        checkedPurchases.clear()
    }

    override fun removeAllSubscriptions() {
        // Removing through values() removes the map entries, so only subscriptions are asked of
        // the server again.
        checkedPurchases.values.removeIf { it.isSubscription }
    }

    override fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        customPlayerIdProvider = provider
    }

    override fun setPayloadBuilder(builder: PayloadBuilder?) {
        payloadBuilder = builder
    }

    override fun setAdId(adId: String?) {
        this.adId = adId
    }
}
