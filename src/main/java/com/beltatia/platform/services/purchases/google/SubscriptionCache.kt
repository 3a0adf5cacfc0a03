/*
 * Records, per subscription sku, the expiry and free-trial flag that the receipt check produced,
 * in the preferences file shared with UnfinishedTransactionsManager. It reports whether the expiry
 * changed, so UpdatePurchaseHandler can tell the listener. One process-wide instance must be made
 * by Init before getInstance is called, and destroy clears it again.
 */
package com.beltatia.platform.services.purchases.google

import android.content.Context

import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingManager

/**
 * Keeps each checked subscription's expire time and free-trial flag in the BillingManager
 * preferences, where FreeTrialHandler reads them.
 */
internal class SubscriptionCache private constructor(context: Context, private val debug: Boolean) {
    private val sharedPrefs = context.getSharedPreferences(BillingManager.PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        const val EXPIRE_TIME_PREFIX = "subscriptionExpireTime_"
        const val FREE_TRIAL_PREFIX = "subscriptionFreeTrial_"

        private var instance: SubscriptionCache? = null

        @Synchronized
        fun Init(context: Context, debug: Boolean) {
            instance = SubscriptionCache(context, debug)
        }

        @Synchronized
        fun getInstance(): SubscriptionCache = instance ?: throw IllegalStateException("SubscriptionCache is not initialized")

        @Synchronized
        fun destroy() {
            instance = null
        }
    }

    /**
     * Keeps the subscription's expiry; true when it is new or changed.
     */
    @Synchronized
    fun updateSubscription(purchase: PurchaseCompat): Boolean {
        val key = EXPIRE_TIME_PREFIX + purchase.productId
        // The contains check matters because getLong falls back to 0: without it, a first expiry
        // of 0 would count as unchanged.
        val changed = !sharedPrefs.contains(key) || sharedPrefs.getLong(key, 0) != purchase.subscriptionExpireTime
        sharedPrefs.edit()
            .putLong(key, purchase.subscriptionExpireTime)
            .putBoolean(FREE_TRIAL_PREFIX + purchase.productId, purchase.isFreeTrial)
            .apply()
        if (debug) Logger.log(this, "Subscription ${purchase.productId} expires at ${purchase.subscriptionExpireTime}; changed=$changed")
        return changed
    }

    @Synchronized
    fun resetSubscriptionExpirations() {
        val editor = sharedPrefs.edit()
        // Removes both the expiry and free-trial keys and leaves the other keys in the shared file
        // alone, so each subscription checked next reports a change.
        sharedPrefs.all.keys.filter { it.startsWith(EXPIRE_TIME_PREFIX) || it.startsWith(FREE_TRIAL_PREFIX) }.forEach { editor.remove(it) }
        editor.apply()
    }
}
