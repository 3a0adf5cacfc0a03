/*
 * Buffers analytics events in memory and sends them in batches, each as one JSON document holding
 * the install record, the identifiers, a freshly built session header and the events. init stores
 * the install record and opens the first session; open and close bracket later sessions. Each
 * event is stamped with the session id that is current when it is added. Uploads run one at a time
 * on a single background thread. A batch leaves the buffer before it is sent and goes back in
 * front if the send fails, so events keep their order across retries.
 */
package com.beltatia.platform.services.analytics.topaz

import android.content.Context
import android.util.Log

import com.google.gson.Gson

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The Topaz analytics client: keeps the session's events in order and uploads the pending ones,
 * with the session header, as JSON over HTTP to Constants.COLLECTOR_URL, when asked to and when a
 * session closes. Events that fail to upload stay pending for the next upload.
 */
internal object TopazClient {
    private const val TAG = "TopazClient"

    /**
     * Serialized field by field by Gson. sessionId is null for events added while no session is
     * open, such as between close and the next open.
     */
    private class Event(
        val name: String,
        val params: Map<String, String>,
        val dimensions: List<String>,
        val value: Long?,
        val time: Long,
        val sessionId: String?,
    )

    @Volatile
    internal var initialized = false
    private var install: Map<String, Any> = emptyMap()
    /**
     * Called at every upload, not at init, so the header reflects the values at trigger time.
     */
    private var sessionHeaderCreator: () -> Map<String, String> = { emptyMap() }
    private var sessionId: String? = null
    /**
     * Concurrent, since setValueForIdentifier takes no lock.
     */
    private val identifiers = ConcurrentHashMap<String, String>()
    /**
     * Guarded by the object's lock; the upload thread takes the same lock to put failed events
     * back.
     */
    private val pendingEvents = mutableListOf<Event>()
    /**
     * A single thread, so batches are sent in the order they were triggered and never in parallel.
     */
    private val uploader = Executors.newSingleThreadExecutor { Thread(it, "TopazUploader") }
    private val gson = Gson()

    @Synchronized
    fun init(
        context: Context,
        singleActivity: Boolean,
        platform: SupportedPlatforms,
        runningOnDebugMode: Boolean,
        appId: String,
        firstInstallId: String,
        currentInstallId: String,
        firstInstallDate: String,
        currentInstallDate: String,
        firstInstallVersionName: String,
        firstInstallVersionCode: String,
        isReinstall: Boolean,
        sessionCount: Int,
    ) {
        install = mapOf(
            "appId" to appId,
            "packageName" to context.packageName,
            "platform" to platform.name,
            "singleActivity" to singleActivity,
            "debug" to runningOnDebugMode,
            "firstInstallId" to firstInstallId,
            "currentInstallId" to currentInstallId,
            "firstInstallDate" to firstInstallDate,
            "currentInstallDate" to currentInstallDate,
            "firstInstallVersionName" to firstInstallVersionName,
            "firstInstallVersionCode" to firstInstallVersionCode,
            "isReinstall" to isReinstall,
            "sessionCount" to sessionCount,
        )
        initialized = true
        log("init $install")
        // init ends by opening a session, so events tagged right after it already carry a session
        // id.
        open()
    }

    fun isInitialized() = initialized

    @Synchronized
    fun open() {
        sessionId = UUID.randomUUID().toString()
        log("session $sessionId opened")
    }

    /**
     * Uploads the session's pending events, then closes it.
     */
    @Synchronized
    fun close() {
        log("session $sessionId closing")
        // The request body is built inside this call, so the batch is already captured before
        // sessionId becomes null.
        triggerAllEventsUpload()
        sessionId = null
    }

    @Synchronized
    fun setSessionHeaderCreator(creator: () -> Map<String, String>) {
        sessionHeaderCreator = creator
    }

    fun tagEvent(name: String) = tagEvent(name, emptyMap())

    fun tagEvent(name: String, params: Map<String, String>) = tagEvent(name, params, emptyList())

    fun tagEvent(name: String, params: Map<String, String>, dimensions: List<String>) = addEvent(name, params, dimensions, null)

    fun tagEvent(name: String, params: Map<String, String>, dimensions: List<String>, value: Long) = addEvent(name, params, dimensions, value)

    /**
     * Screen views are ordinary events named ScreenView, with the screen name in the screenName
     * param.
     */
    fun tagScreen(screenName: String) = tagEvent("ScreenView", mapOf("screenName" to screenName))

    fun setValueForIdentifier(key: String, value: String) {
        identifiers[key] = value
    }

    @Synchronized
    private fun addEvent(name: String, params: Map<String, String>, dimensions: List<String>, value: Long?) {
        // params is copied, so later changes by the caller do not reach the queued event; the time
        // is the wall clock in milliseconds at tagging.
        pendingEvents += Event(name, params.toMap(), dimensions, value, System.currentTimeMillis(), sessionId)
        log("event $name $params")
    }

    @Synchronized
    fun triggerAllEventsUpload() {
        val url = Constants.COLLECTOR_URL
        // Returns without clearing anything when the URL is null, so events keep piling up until a
        // collector is set.
        if (pendingEvents.isEmpty() || url == null) return
        val events = pendingEvents.toList()
        // The batch is copied and the buffer cleared under the lock, so events tagged during the
        // upload go into the next batch.
        pendingEvents.clear()
        // The body is built now, on the caller's thread, so the header and identifiers are taken
        // at trigger time rather than send time.
        val body = gson.toJson(
            mapOf("install" to install, "identifiers" to identifiers.toMap(), "header" to sessionHeaderCreator(), "events" to events),
        )
        uploader.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
                val code = connection.responseCode
                // Any code other than 200 counts as a failure and goes to the catch, just like a
                // network error.
                check(code == HttpURLConnection.HTTP_OK) { "The collector answered $code" }
                log("uploaded ${events.size} events")
            } catch (e: Exception) {
                log("upload failed, keeping ${events.size} events: $e")
                // Inserted at index 0, so the failed batch stays ahead of events tagged since. For
                // example, batch [a, b] failing after c was tagged leaves [a, b, c].
                synchronized(this) { pendingEvents.addAll(0, events) }
            }
        }
    }

    private fun log(message: String) {
        if (Constants.IS_LOGGABLE) Log.d(TAG, message)
    }
}
