/*
 * The returned map is nullable, so callers must handle the case with no payload.
 */
package com.beltatia.platform.services.purchases

/**
 * Gives the custom payload that is sent with each receipt check.
 */
interface PayloadBuilder {
    fun onPayloadRequested(): Map<String, String>?
}
