/*
 * Two separate notifications: one for the consent status, which is nullable, and one for whether
 * to ask.
 */
package com.beltatia.platform.services.playerconsent

/**
 * Notified when the consent status or the need to ask for consent changes.
 */
interface OnConsentUpdatedListener {
    fun consentStatusUpdated(status: PlayerConsent.ConsentStatus?)

    fun shouldAskForConsentUpdated(shouldAsk: Boolean)
}
