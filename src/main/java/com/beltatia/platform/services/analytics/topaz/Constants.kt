/*
 * Process-wide switches that the Topaz client reads at each use, so a change takes effect from the
 * next log call or upload.
 */
package com.beltatia.platform.services.analytics.topaz

object Constants {
    /**
     * Turns the Topaz client's debug output on.
     */
    @JvmField
    var IS_LOGGABLE = false

    /**
     * The URL of the analytics collector that the Topaz client uploads to; nothing is uploaded
     * while it is null.
     */
    @JvmField
    var COLLECTOR_URL: String? = null
}
