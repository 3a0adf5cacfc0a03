/*
 * Fans sessions and events out from the game to each enabled provider; only TopazAnalytics can be
 * enabled, through withTopaz(true). The Builder collects install and account settings, and
 * finishInit builds the providers and stores the manager for getInstance. finishInit also
 * registers a lifecycle tracker on the application and opens the first session itself. Events pass
 * through the event modifiers, in the order they were added, before every provider gets the same
 * changed map. The Builder stays referenced as settings, so headers and modifiers always read its
 * current values.
 */
package com.beltatia.platform.services.analytics

import android.app.Activity
import android.content.Context
import android.util.Base64

import com.google.protobuf.MessageLite
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.playerconsent.PlayerConsent

import java.util.concurrent.ConcurrentHashMap

/**
 * Hands sessions and events to the analytics providers. Created by the Builder that init returns;
 * finishInit keeps the instance for getInstance and opens the first session.
 */
class AnalyticsManager private constructor(
    private val settings: Builder,
    context: Context,
    private val providers: List<AnalyticsProvider>,
) : IAnalyticsManager {

    /**
     * A file separate from AnalyticsInfoRetriever's; it holds only the set of names already sent
     * by sendEventOnce, and that set lasts across runs.
     */
    private val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Values from addHeaderModifier; a concurrent map, so adds and the copy in createHeader need
     * no lock on the manager.
     */
    private val headerValues = ConcurrentHashMap<String, String>()

    /**
     * Changes the params of each event before it is sent.
     */
    fun interface EventModifier {
        fun modify(eventName: String, params: MutableMap<String, String>)
    }

    /**
     * Changes each session header.
     */
    fun interface HeaderModifier {
        fun modify(header: MutableMap<String, String>)
    }

    companion object {
        private const val PREFS_NAME = "analytics_manager"
        private const val SENT_ONCE_KEY = "sentOnceEvents"

        /**
         * Set by finishInit, and each finishInit replaces it, so getInstance returns the latest
         * manager.
         */
        private var instance: AnalyticsManager? = null

        @JvmStatic
        fun init(activity: Activity, playerConsent: PlayerConsent?) = Builder(activity, playerConsent)

        /**
         * Throws until finishInit has run.
         */
        @JvmStatic
        fun getInstance(): AnalyticsManager =
            instance ?: throw IllegalStateException("AnalyticsManager is not initialized; call AnalyticsManager.init(...).finishInit() first")
    }

    /**
     * Updates the stored install info and session count first, then starts each provider's
     * session.
     */
    fun startSession(context: Context) {
        AnalyticsInfoRetriever.onSessionStart(context, settings.isReinstall)
        providers.forEach { it.startSession(context) }
    }

    fun endSession(context: Context) {
        providers.forEach { it.endSession(context) }
    }

    /**
     * Copies params so the modifiers can change the map without touching the caller's. Every
     * provider sees the result of all modifiers, so a modifier that adds level=2 puts it into
     * every provider's event.
     */
    override fun sendEvent(name: String, params: Map<String, String>) {
        val modifiedParams = params.toMutableMap()
        settings.eventModifiers.forEach { it.modify(name, modifiedParams) }
        providers.forEach { it.sendEvent(name, modifiedParams) }
    }

    /**
     * Synchronized so that two calls with the same name cannot both read the set before either
     * writes it. The name is stored before sending, so it stays marked as sent even if sendEvent
     * throws.
     */
    @Synchronized
    override fun sendEventOnce(name: String, params: Map<String, String>) {
        val sent = sharedPrefs.getStringSet(SENT_ONCE_KEY, null).orEmpty()
        if (name in sent) return
        // Builds a new set with plus instead of changing the returned one, since SharedPreferences
        // does not allow editing a set it hands out.
        sharedPrefs.edit().putStringSet(SENT_ONCE_KEY, sent + name).apply()
        sendEvent(name, params)
    }

    /**
     * Sends the message as an event named after its type, carrying its bytes in Base64.
     */
    fun sendProtobufEvent(message: MessageLite) {
        // NO_WRAP keeps the Base64 payload free of line breaks, so it fits in a single string
        // param.
        sendEvent(message.javaClass.simpleName, mapOf("payload" to Base64.encodeToString(message.toByteArray(), Base64.NO_WRAP)))
    }

    override fun addHeaderModifier(key: String, value: String) {
        headerValues[key] = value
    }

    override fun trackScreen(name: String) {
        providers.forEach { it.trackScreen(name) }
    }

    override fun triggerAllEventsUpload() {
        // Only Topaz providers have an upload trigger; other provider types are skipped.
        providers.filterIsInstance<TopazAnalytics>().forEach { it.triggerAllEventsUpload() }
    }

    /**
     * The session header: the install and account values given to the builder and the current
     * consent status, then what the header modifiers and addHeaderModifier add.
     */
    fun createHeader(): Map<String, String> {
        val header = mutableMapOf<String, String>()
        // Null values are skipped, not written, so an unset account id leaves no accountId key at
        // all.
        mapOf(
            "accountId" to settings.accountId,
            "firstInstallId" to settings.firstInstallId,
            "firstInstallDate" to settings.firstInstallDate,
            "firstInstallVersionName" to settings.firstInstallVersionName,
            "firstInstallVersionCode" to settings.firstInstallVersionCode,
            "currentInstallId" to settings.currentInstallId,
            "currentInstallDate" to settings.currentInstallDate,
            "isReinstall" to settings.isReinstall.toString(),
            "sessionCount" to settings.sessionCount.toString(),
            "consentStatus" to settings.playerConsent?.getCurrentConsent()?.name,
        ).forEach { (key, value) -> if (value != null) header[key] = value }
        // Header modifiers run after the base fields and can overwrite them; the addHeaderModifier
        // values are put last, so they win over both.
        settings.headerModifiers.forEach { it.modify(header) }
        header.putAll(headerValues)
        return header
    }

    /**
     * Its fields are read later through settings, so changing the builder after finishInit still
     * changes headers and event modifiers.
     */
    class Builder internal constructor(private val activity: Activity, internal val playerConsent: PlayerConsent?) {
        private var topaz = false
        private var topazAppId: String? = null
        private var debug = false
        internal var accountId: String? = null
        internal var firstInstallId: String? = null
        internal var firstInstallDate: String? = null
        internal var firstInstallVersionName: String? = null
        internal var firstInstallVersionCode: String? = null
        internal var currentInstallId: String? = null
        internal var currentInstallDate: String? = null
        internal var isReinstall = false
        internal var sessionCount = 0
        internal val eventModifiers = mutableListOf<EventModifier>()
        internal val headerModifiers = mutableListOf<HeaderModifier>()

        fun withTopaz(enabled: Boolean) = apply { topaz = enabled }

        fun withTopazAppId(appId: String?) = apply { topazAppId = appId }

        fun withAccountId(accountId: String?) = apply { this.accountId = accountId }

        fun withFirstInstallInfo(installId: String?, installDate: String?, versionName: String?, versionCode: String?) = apply {
            firstInstallId = installId
            firstInstallDate = installDate
            firstInstallVersionName = versionName
            firstInstallVersionCode = versionCode
        }

        fun withCurrentInstallInfo(installId: String?, installDate: String?) = apply {
            currentInstallId = installId
            currentInstallDate = installDate
        }

        fun withReinstallFlag(isReinstall: Boolean) = apply { this.isReinstall = isReinstall }

        fun withSessionCount(sessionCount: Int) = apply { this.sessionCount = sessionCount }

        fun withDebug(debug: Boolean) = apply { this.debug = debug }

        fun withModifier(modifier: EventModifier) = apply { eventModifiers += modifier }

        fun withModifier(modifier: HeaderModifier) = apply { headerModifiers += modifier }

        fun finishInit(): AnalyticsManager {
            val context = activity.applicationContext
            val providers = mutableListOf<AnalyticsProvider>()
            // Without withTopaz(true) the manager has no providers, so events only pass through
            // the modifiers and go nowhere. Null strings reach the Topaz client as empty strings.
            if (topaz) {
                providers += TopazAnalytics(
                    true, SupportedPlatforms.ANDROID, debug, topazAppId.orEmpty(),
                    firstInstallId.orEmpty(), currentInstallId.orEmpty(), firstInstallDate.orEmpty(), currentInstallDate.orEmpty(),
                    firstInstallVersionName.orEmpty(), firstInstallVersionCode.orEmpty(), isReinstall, sessionCount,
                )
            }
            val manager = AnalyticsManager(this, context, providers)
            // The instance is stored before the tracker is registered and the first session
            // starts, so code reached from there can already call getInstance.
            instance = manager
            activity.application.registerActivityLifecycleCallbacks(AnalyticsLifecycleTracker(manager, activity))
            // Unity calls init from a resumed activity, so the tracker misses this first resume.
            manager.startSession(context)
            return manager
        }
    }
}
