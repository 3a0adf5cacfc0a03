/*
 * Declares the contract UpdatePurchaseHandler relies on: verify fills in the purchase it is given
 * before answering, and the remaining calls configure or clear the implementation.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.google.PurchaseCompat

/**
 * Checks purchase receipts. A valid check fills the purchase's subscription expire time, free-trial
 * flag and receipt type.
 */
interface ReceiptVerifier {
    /**
     * NOT_VALID means the receipt was judged and rejected; FAILED means no judgement could be
     * made.
     */
    enum class Result { VALID, NOT_VALID, FAILED }

    /**
     * Answers on any thread with the result and, when it is not valid, an error code and reason.
     */
    fun verify(purchase: PurchaseCompat, onResult: (result: Result, errorCode: Int, reason: String) -> Unit)

    fun stopVerifier()

    fun removeAllPurchases()

    fun removeAllSubscriptions()

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?)

    fun setPayloadBuilder(builder: PayloadBuilder?)

    fun setAdId(adId: String?)
}
