/*
 * Three callbacks into Unity: a consent status change, a change in whether consent should be asked
 * for, and the status that consent was resolved to.
 */
package com.beltatia.platform_unity.services.playerconsent;

/**
 * Implemented on the Unity side and handed to PlayerConsentWrapper.Init; statuses cross the bridge
 * as their integer values.
 */
public interface IPlayerConsentUnityAndroidCallbackBridge {
    void OnConsentStatusUpdated(int consentStatus);

    void OnShouldAskForConsentUpdated(boolean shouldAskForConsent);

    void OnConsentResolved(int consentStatus);
}
