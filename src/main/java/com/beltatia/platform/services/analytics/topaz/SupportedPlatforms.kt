/*
 * Its name is written into the Topaz install record as the platform value.
 */
package com.beltatia.platform.services.analytics.topaz

/**
 * The platform that the Topaz client reports events from.
 */
enum class SupportedPlatforms {
    ANDROID,
}
