/*
 * Shared test helpers: a polling wait that keeps Robolectric's main looper moving, a reader for
 * what was sent to Unity, an analytics recorder and a four-product catalogue.
 */
package com.beltatia

import android.os.Looper
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.unity3d.player.UnityPlayer
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper until the condition holds; the billing and analytics work runs on real threads. */
fun awaitUntil(condition: () -> Boolean) {
    // Gives up after 20 seconds, polling every 10 ms.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        // Idling the main looper runs tasks that background threads posted to it, which the
        // condition may be waiting on.
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(10)
    }
}

/** What Unity received for one method. */
fun unity(method: String) = UnityPlayer.messages.filter { it.contains(".$method:") }.map { it.substringAfter(".$method:") }

/** Analytics in the game's place, keeping each event's name and params. */
class RecordingAnalytics : IAnalyticsManager {
    /**
     * A copy-on-write list, since events can be recorded from other threads while a test reads
     * them.
     */
    val events = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    val names get() = events.map { it.first }
    override fun sendEvent(name: String, params: Map<String, String>) { events += name to params }
    /**
     * Records every call, so no once-only filtering happens here.
     */
    override fun sendEventOnce(name: String, params: Map<String, String>) = sendEvent(name, params)
    override fun addHeaderModifier(key: String, value: String) {}
    override fun trackScreen(name: String) {}
    override fun triggerAllEventsUpload() {}
}

/** The Play stand-in's catalogue: a consumable, a durable, a subscription with a free trial and one without. */
const val CATALOGUE = """[
 {"productId":"gems","type":"inapp","title":"Gems","price":"${'$'}0.99","priceMicros":990000,"currency":"USD"},
 {"productId":"durable","type":"inapp","title":"No Ads","price":"${'$'}2.99","priceMicros":2990000,"currency":"USD"},
 {"productId":"vip","type":"subs","title":"VIP","price":"${'$'}4.99","priceMicros":4990000,"currency":"USD","periodDays":30,"freeTrialDays":7},
 {"productId":"vip_plus","type":"subs","title":"VIP Plus","price":"${'$'}9.99","priceMicros":9990000,"currency":"USD","periodDays":30}]"""
