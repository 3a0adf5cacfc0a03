/*
 * Adapts the TopazClient singleton to the AnalyticsProvider interface by forwarding events,
 * identifiers and screen names straight to it. The constructor values are kept only to initialize
 * that client the first time a session starts. After that, startSession just reopens the existing
 * client and endSession closes it, so sessions go open and closed on one shared client.
 */
package com.beltatia.platform.services.analytics

import android.content.Context

import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.analytics.topaz.TopazClient

internal class TopazAnalytics (
    private val singleActivity: Boolean,
    internal val platform: SupportedPlatforms,
    private val runningOnDebugMode: Boolean,
    private val topazAppId: String,
    private val firstInstallId: String,
    private val currentInstallId: String,
    private val firstInstallDate: String,
    private val currentInstallDate: String,
    private val firstInstallVersionName: String,
    private val firstInstallVersionCode: String,
    private val isReinstall: Boolean,
    private val sessionCount: Int
): AnalyticsProvider {

    override fun endSession(context: Context) {
        TopazClient.close()
    }
    override fun sendEvent(eventName: String) {
        TopazClient.tagEvent(eventName)
    }
    override fun sendEvent(eventName: String, params: Map<String, String>) {
        TopazClient.tagEvent(eventName, params)
    }
    override fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>) {
        TopazClient.tagEvent(eventName, params, dimensions)
    }
    override fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>, value: Long) {
        TopazClient.tagEvent(eventName, params, dimensions, value)
    }
    override fun setValueForIdentifier(key: String, value: String) {
        TopazClient.setValueForIdentifier(key, value)
    }
    override fun startSession(context: Context) {
        // The client is initialized only once, and each later start reopens it, so the constructor
        // values only take effect on the first call.
        if(TopazClient.isInitialized()){
            TopazClient.open()
        } else {
            TopazClient.init(
                context,
                singleActivity,
                platform,
                runningOnDebugMode,
                topazAppId,
                firstInstallId,
                currentInstallId,
                firstInstallDate,
                currentInstallDate,
                firstInstallVersionName,
                firstInstallVersionCode,
                isReinstall,
                sessionCount
            )
            // The header creator is registered only on the initialization branch, and it asks the
            // AnalyticsManager singleton for a fresh header each time it runs.
            TopazClient.setSessionHeaderCreator{
               AnalyticsManager.getInstance().createHeader()
            }
        }
    }
    override fun trackScreen(screenName: String) {
        TopazClient.tagScreen(screenName)
    }
    /**
     * This is not an AnalyticsProvider member, so callers need a TopazAnalytics reference to reach
     * it.
     */
    fun triggerAllEventsUpload() {
        TopazClient.triggerAllEventsUpload()
    }
}
