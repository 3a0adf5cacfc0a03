package com.beltatia.platform_unity.services.purchases;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.tfg.libs.core.Logger;
import com.unity3d.player.UnityPlayerActivity;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Unity player activity that forwards deep links and logs billing results that arrive before
 * billing is initialized.
 */
@Deprecated
public class BillingActivity extends UnityPlayerActivity {
    /**
     * Tracks the number of times the app encounters the defect where
     * BillingManager is null when it returns from Google Play purchase activity.
     *
     * @param resultCode result code from returned from Google Play Activity
     */
    private void trackNullCheckHit(int resultCode) {
        // Without analytics nothing is sent and the counter is not advanced.
        if (AnalyticsWrapper.instance == null) {
            return;
        }

        try {
            SharedPreferences preferences = getSharedPreferences("_tmp_counter", MODE_PRIVATE);
            int counter = preferences.getInt("nullCheckCounter", 0);

            // Track only the first hits.
            if (counter <= 50) {
                Map<String, String> map = new HashMap<>();
                map.put("resultCode", String.valueOf(resultCode));
                AnalyticsWrapper.instance.sendEvent("IAP_00_TMP_NullCheckHit", map);
            }

            // Keeps counting past the cap; the counter itself is never reset here.
            preferences.edit().putInt("nullCheckCounter", ++counter).apply();
        } catch (Exception ignored) {
            Logger.warn(this, "Couldn't track null check hit");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launch intent on a cold start; links delivered to a running instance arrive through
        // onNewIntent instead.
        Uri uri = getIntent().getData();
        if (uri != null) {
            DeepLinkSender.NotifyReceivedDeepLink(uri);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so Unity still receives the result.
        super.onActivityResult(requestCode, resultCode, data);

        // This activity does not handle any result directly, only checks if unity billing manager
        // exists and logs a warning if not.
        Logger.log(this, "onActivityResult; requestCode=%d, resultCode=%d, data=%s", requestCode, resultCode, data);
        if (BillingWrapper.instance == null) {
            Logger.warn(this, "Billing not initialized yet - ignoring activity result!");
            // Only results for request code 5621 are counted.
            if (requestCode == 5621) {
                trackNullCheckHit(resultCode);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // getIntent is not updated here, so the new intent's data is read directly.
        Uri uri = intent.getData();
        if (uri != null) {
            DeepLinkSender.NotifyReceivedDeepLink(uri);
        }
    }
}
