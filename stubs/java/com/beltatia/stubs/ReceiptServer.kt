// Stand-in for the receipt server, which can't be had here: a small HTTP server on a loopback port.
// It checks each receipt's signature with the key it shares with the Play store stand-in, rejects a
// receipt whose signature or fields don't match, and for a subscription computes the expire time and
// the free-trial state from the receipt's purchase time and the subscription terms (periodDays,
// freeTrialDays) of the catalogue it was started with. It prints and keeps what each request carried.
package com.beltatia.stubs

import com.android.billingclient.api.PlayStore
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class ReceiptServer(catalogueJson: String, private val key: String = PlayStore.SIGNING_KEY) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val terms = JsonParser.parseString(catalogueJson).asJsonArray.map { it.asJsonObject }.associateBy { it["productId"].asString }

    /** Every request received: receipt, signature, sku, token, itemType, playerId, payload, adId. */
    val requests = CopyOnWriteArrayList<JsonObject>()

    /** The URL to set as ReceiptVerifierServer.serverUrl. */
    val url get() = "http://${server.address.hostString}:${server.address.port}/verify"

    init {
        server.createContext("/verify") { exchange ->
            val body = exchange.requestBody.bufferedReader().use { it.readText() }
            println("Receipt server received $body")
            val request = JsonParser.parseString(body).asJsonObject
            requests += request
            val answer = check(request).toString().toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    private fun check(request: JsonObject): JsonObject {
        val receiptJson = request["receipt"].asString
        val receipt = JsonParser.parseString(receiptJson).asJsonObject
        val answer = JsonObject()
        if (PlayStore.sign(receiptJson, key) != request["signature"].asString) {
            answer.addProperty("valid", false)
            answer.addProperty("reason", "Bad signature")
        } else if (receipt["productId"].asString != request["sku"].asString || receipt["purchaseToken"].asString != request["token"].asString) {
            answer.addProperty("valid", false)
            answer.addProperty("reason", "The receipt does not match the purchase")
        } else {
            answer.addProperty("valid", true)
            answer.addProperty("receiptType", "SANDBOX")
            val subscription = terms[receipt["productId"].asString]
            if (request["itemType"].asString == "subs" && subscription != null) {
                val trialDays = subscription["freeTrialDays"]?.asLong ?: 0
                val days = if (trialDays > 0) trialDays else subscription["periodDays"].asLong
                val expireTime = receipt["purchaseTime"].asLong + TimeUnit.DAYS.toMillis(days)
                answer.addProperty("expireTime", expireTime)
                answer.addProperty("freeTrial", trialDays > 0 && System.currentTimeMillis() < expireTime)
            }
        }
        return answer
    }

    override fun close() = server.stop(0)
}
