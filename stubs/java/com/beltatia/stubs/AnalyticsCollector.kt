// Stand-in for the analytics collector server, which can't be had here: a small HTTP server on a
// loopback port that accepts the Topaz client's uploads, prints each one and keeps them in order.
package com.beltatia.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class AnalyticsCollector : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every upload received: install, identifiers, header and events. */
    val uploads = CopyOnWriteArrayList<JsonObject>()

    /** The URL to set as Constants.COLLECTOR_URL. */
    val url get() = "http://${server.address.hostString}:${server.address.port}/events"

    init {
        server.createContext("/events") { exchange ->
            val body = exchange.requestBody.bufferedReader().use { it.readText() }
            println("Analytics collector received $body")
            uploads += JsonParser.parseString(body).asJsonObject
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    /** The events of every upload, in order. */
    fun events(): List<JsonObject> = uploads.flatMap { upload -> upload.getAsJsonArray("events").map { it.asJsonObject } }

    override fun close() = server.stop(0)
}
