package com.beltatia.platform.services.purchases.google

import android.content.SharedPreferences

/**
 * Reads the subscriptions that SubscriptionCache keeps.
 */
internal class FreeTrialHandler(private val sharedPrefs: SharedPreferences) {

    /**
     * True while a kept subscription is on a free trial and not expired.
     */
    fun isOnFreeTrial(): Boolean = sharedPrefs.all.any { (key, value) ->
        key.startsWith(SubscriptionCache.FREE_TRIAL_PREFIX) && value == true &&
            sharedPrefs.getLong(SubscriptionCache.EXPIRE_TIME_PREFIX + key.removePrefix(SubscriptionCache.FREE_TRIAL_PREFIX), 0) > System.currentTimeMillis()
    }
}
