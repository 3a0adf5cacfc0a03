/*
 * The factory sets it on the receipt verifier when one is given; the returned id may be null.
 */
package com.beltatia.platform.services.purchases

/**
 * Gives the player id that is sent with each receipt check.
 */
interface CustomPlayerIdProvider {
    fun onCustomPlayerIdRequested(): String?
}
