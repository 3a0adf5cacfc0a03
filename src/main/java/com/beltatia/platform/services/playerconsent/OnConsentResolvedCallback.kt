/*
 * The status parameter is nullable, so implementations must handle the case with no status.
 */
package com.beltatia.platform.services.playerconsent

/**
 * Called once consent no longer needs to be asked, with the current status.
 */
interface OnConsentResolvedCallback {
    fun onConsentResolved(status: PlayerConsent.ConsentStatus?)
}
