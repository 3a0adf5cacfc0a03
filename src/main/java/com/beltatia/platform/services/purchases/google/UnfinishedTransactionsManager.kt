/*
 * Persists the set of skus that were delivered to the game and not yet finished, so
 * PurchaseQuery's startup listener can hand them on again after a restart.
 */
package com.beltatia.platform.services.purchases.google

import android.content.Context

import com.beltatia.platform.services.purchases.BillingManager

/**
 * The skus of purchases handed to the game and not yet finished, kept across restarts.
 */
internal class UnfinishedTransactionsManager(context: Context) {
    private val sharedPrefs = context.getSharedPreferences(BillingManager.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Kept as a set, so two unfinished purchases of one sku are one entry, and one removal clears
     * both.
     */
    @Synchronized
    fun addUnfinishedTransaction(sku: String) = save(load() + sku)

    @Synchronized
    fun removeUnfinishedTransaction(sku: String) = save(load() - sku)

    @Synchronized
    fun isUnfinished(sku: String) = sku in load()

    private fun load(): Set<String> = sharedPrefs.getStringSet(KEY, null).orEmpty()

    private fun save(skus: Set<String>) = sharedPrefs.edit().putStringSet(KEY, skus).apply()

    private companion object {
        const val KEY = "unfinishedTransactions"
    }
}
