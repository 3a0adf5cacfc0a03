package com.beltatia.platform.services.analytics

/**
 * What the game and the other services call to send analytics.
 */
interface IAnalyticsManager {
    fun sendEvent(name: String, params: Map<String, String>)

    /**
     * Sends the event only the first time this name is sent on this install.
     */
    fun sendEventOnce(name: String, params: Map<String, String>)

    /**
     * Adds a key and value to every session header from now on.
     */
    fun addHeaderModifier(key: String, value: String)

    fun trackScreen(name: String)

    fun triggerAllEventsUpload()
}
