/*
 * Wraps one IBilling implementation and forwards nearly every call to it unchanged, so product
 * lookups, purchases, restores and subscriptions all go through that delegate. Constructing a
 * manager registers it as the shared instance returned by getInstance. Free-trial state is read
 * from the "bm" preferences file. Payload and custom player id settings work only when the
 * delegate is a GoogleBilling.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.google.FreeTrialHandler
import com.beltatia.platform.services.purchases.google.GoogleBilling

class BillingManager(context: Context, private val billing: IBilling, private val type: BillingManagerType = BillingManagerType.NONE) {
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Built on the first isOnFreeTrial call, so the preferences are not read until free-trial
     * state is needed.
     */
    private val freeTrialHandler by lazy {
        FreeTrialHandler(sharedPrefs)
    }

    companion object {
        const val PREFS_NAME = "bm"

        const val PREF_PAYING_USER = "pu"

        private var instance: BillingManager? = null

        /**
         * Throws IllegalStateException until at least one BillingManager has been constructed.
         */
        fun getInstance() : BillingManager {
            if (instance == null) {
                throw IllegalStateException("You must init the support manager module before calling this method. Start by calling BillingManager.init(context).")
            }
            return instance!!
        }
    }

    /**
     * Each construction overwrites the shared instance, so the last manager built is the one
     * getInstance returns.
     */
    init {
        BillingManager.instance = this
    }

    fun checkIfBillingIsAvailable(): Boolean = billing.checkIfBillingIsAvailable()

    fun finishTransaction(sku: String) {
        billing.finishTransaction(sku)
    }

    fun getProduct(productId: String): ProductInfo? = billing.getProduct(productId)

    fun getProductsList(): List<ProductInfo> = billing.getProductsList()

    fun getPurchase(productId: String): PurchaseInfo? = billing.getPurchase(productId)

    fun getPurchases(): List<PurchaseInfo> = billing.getPurchases()

    /**
     * Used internally to validate a manager type.
     * */
    internal fun getType() = type

    fun isOnFreeTrial() = freeTrialHandler.isOnFreeTrial()

    /**
     * Errors from the delegate's teardown are logged, not rethrown, so callers never see them.
     */
    fun onDestroy() {
        try {
            billing.onDestroy()
        } catch (e: Exception) {
            Logger.log(this, e.message, e)
        }
    }

    fun requestPurchase(productId: String, activity: Activity, gameLocation: String) {
        billing.requestPurchase(productId, activity, gameLocation)
    }

    /**
     * idToReplace defaults to null and is passed to the delegate as given.
     */
    fun requestSubscription(productId: String, activity: Activity, gameLocation: String,
                            idToReplace: String? = null) {
        billing.requestSubscription(productId, activity, gameLocation, idToReplace)
    }

    fun resetSubscriptionExpirations() {
        Logger.log(this, "Calling reset subscription NOT NULL")
        billing.resetSubscriptionExpirations()
    }

    fun restorePurchases() {
        billing.restorePurchases()
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        // billing is a val, so the type check smart-casts it to GoogleBilling; any other delegate
        // throws.
        if (billing is GoogleBilling) {
            billing.setCustomPlayerIdProvider(provider)
        } else {
            throw UnsupportedOperationException("The custom player id feature only works with Google")
        }
    }

    /**
     * BillingManagerBuilder.build calls this only when the settings type is GOOGLE.
     */
    fun setPayloadBuilder(builder: PayloadBuilder?) {
        if (billing is GoogleBilling) {
            billing.setPayloadBuilder(builder)
        } else {
            throw UnsupportedOperationException("The custom payload feature only works with Google")
        }
    }

    fun updateProductsList() {
        billing.updateProductsList()
    }
}
