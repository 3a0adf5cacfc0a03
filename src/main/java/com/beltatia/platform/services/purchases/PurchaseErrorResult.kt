/*
 * Pairs an error type with its message; the type is exposed as type.
 */
package com.beltatia.platform.services.purchases

class PurchaseErrorResult(purchaseErrorType: PurchaseErrorType, val errorMessage: String) {
    val type = purchaseErrorType
}
