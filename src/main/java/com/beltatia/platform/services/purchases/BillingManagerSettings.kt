/*
 * A mutable bag that the builder fills and the factory reads once. Apart from type and debug,
 * everything the factory needs travels through string-keyed properties, so a key spelled
 * differently on the two sides is simply absent.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity
import android.content.Context

import com.beltatia.platform.services.analytics.IAnalyticsManager

/**
 * What BillingManagerBuilder gathers for BillingManagerFactory. The analytics manager is null when
 * analytics was not initialized first.
 */
class BillingManagerSettings(
    private val activity: Activity,
    internal val analyticsManager: IAnalyticsManager?,
    internal val listener: BillingListener,
) {
    private var type = BillingManagerType.NONE
    private var debug = false
    private var enabledServices: List<String> = emptyList()
    private val properties = mutableMapOf<String, Any>()

    /**
     * Returns the activity itself, not its application context.
     */
    fun getContext(): Context = activity

    fun getType() = type

    fun setType(type: BillingManagerType) {
        this.type = type
    }

    fun isDebug() = debug

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun setEnabledServices(enabledServices: List<String>) {
        this.enabledServices = enabledServices
    }

    /**
     * Null when the key was never put; putProperty replaces any existing value.
     */
    fun getProperty(key: String): Any? = properties[key]

    fun putProperty(key: String, value: Any) {
        properties[key] = value
    }
}
