/*
 * Bridges the player consent service to Unity. Init builds one PlayerConsent whose listener and
 * resolved callback forward status changes to the Unity callback bridge, with statuses passed as
 * integer values, and then attaches the fragment that reports activity starts. The other static
 * methods delegate straight to that instance, so they need Init to have run first.
 */
package com.beltatia.platform_unity.services.playerconsent;

import android.app.Activity;

import com.tfg.libs.core.Logger;
import com.beltatia.platform.services.playerconsent.OnConsentResolvedCallback;
import com.beltatia.platform.services.playerconsent.OnConsentUpdatedListener;
import com.beltatia.platform.services.playerconsent.PlayerConsent;

public class PlayerConsentWrapper {

    private static IPlayerConsentUnityAndroidCallbackBridge unityCallbackBridge;

    public static PlayerConsent instance;

    /**
     * A second call only logs a warning, so the first bridge and instance stay in place.
     */
    public static void Init(Activity activity, IPlayerConsentUnityAndroidCallbackBridge bridge) {
        if (instance != null) {
            Logger.warn(PlayerConsentWrapper.class, "Player Consent already initialized");
            return;
        }

        // The forwarding listeners read this static field when they fire, so it is set before the
        // instance that calls them is built.
        unityCallbackBridge = bridge;

        OnConsentUpdatedListener onConsentUpdatedListener = createConsentUpdatedListenerForUnity();
        OnConsentResolvedCallback onConsentResolvedCallback = createConsentResolvedCallbackForUnity();

        PlayerConsent.Builder builder = new PlayerConsent.Builder(activity);
        builder.addListener(onConsentUpdatedListener);
        builder.addOnConsentResolvedCallback(onConsentResolvedCallback);

        instance = builder.build();

        // Attached after the instance is assigned, so the fragment's onStart finds it.
        PlayerConsentFragment.attach(activity);
    }

    private static OnConsentUpdatedListener createConsentUpdatedListenerForUnity() {
        return new OnConsentUpdatedListener() {
            @Override
            public void consentStatusUpdated(PlayerConsent.ConsentStatus consentStatus) {
                // The status travels as the integer from getValue, the same form that
                // getCurrentConsentStatus returns.
                unityCallbackBridge.OnConsentStatusUpdated(consentStatus.getValue());
            }

            @Override
            public void shouldAskForConsentUpdated(boolean shouldAskForConsent) {
                unityCallbackBridge.OnShouldAskForConsentUpdated(shouldAskForConsent);
            }
        };
    }

    private static OnConsentResolvedCallback createConsentResolvedCallbackForUnity() {
        return new OnConsentResolvedCallback() {
            @Override
            public void onConsentResolved(PlayerConsent.ConsentStatus consentStatus) {
                unityCallbackBridge.OnConsentResolved(consentStatus.getValue());
            }
        };
    }

    /**
     * Each call creates and registers one more forwarding callback, in addition to the one added
     * at Init.
     */
    public static void addNewConsentResolvedCallbackForUnity() {
        OnConsentResolvedCallback newConsentResolvedCallback = createConsentResolvedCallbackForUnity();
        instance.addOnConsentResolvedCallback(newConsentResolvedCallback);
    }

    public static int getCurrentConsentStatus() {
        return instance.getCurrentConsent().getValue();
    }

    public static void grantConsent() {
        instance.grantConsent();
    }

    public static void resetConsent() {
        instance.resetSavedConsent();
    }

    public static boolean shouldAskForConsent() { return instance.shouldAskForConsent(); }

    public static boolean isInRegulatedRegion() { return instance.isInRegulatedRegion(); }
}
