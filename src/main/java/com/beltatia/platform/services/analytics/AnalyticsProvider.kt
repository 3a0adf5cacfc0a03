/*
 * The contract each analytics backend implements for AnalyticsManager: session start and end with
 * a Context, events with optional params, dimensions and a numeric value, identifiers and screen
 * views. AnalyticsManager calls only the session methods, the params overload of sendEvent and
 * trackScreen.
 */
package com.beltatia.platform.services.analytics

import android.content.Context

/**
 * An analytics backend that AnalyticsManager hands sessions and events to.
 */
internal interface AnalyticsProvider {
    fun startSession(context: Context)

    fun endSession(context: Context)

    fun sendEvent(eventName: String)

    fun sendEvent(eventName: String, params: Map<String, String>)

    fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>)

    fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>, value: Long)

    fun setValueForIdentifier(key: String, value: String)

    fun trackScreen(screenName: String)
}
