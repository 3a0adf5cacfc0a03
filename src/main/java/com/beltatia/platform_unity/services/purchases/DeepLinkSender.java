/*
 * Forwards a received deep link to Unity as an onDeepLinkReceived message whose payload is the
 * URI's string form, starting one new thread per call.
 */
package com.beltatia.platform_unity.services.purchases;

import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executors;

/**
 * Hands deep links that open the game over to Unity, through the same GameObject as the billing
 * messages.
 */
public class DeepLinkSender {

    public static void NotifyReceivedDeepLink(final Uri uri) {
        // Sent from a separate thread, as the billing messages are.
        Executors.defaultThreadFactory().newThread(new Runnable() {
            @Override
            public void run() {
                // The Uri is read only when the thread runs, so a null uri throws there, not in
                // the caller.
                UnityPlayer.UnitySendMessage(BillingWrapper.UnityBillingListener.TARGET_CLASS, "onDeepLinkReceived", uri.toString());
            }
        }).start();
    }
}
