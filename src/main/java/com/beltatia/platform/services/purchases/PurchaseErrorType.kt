/*
 * FAILED has ordinal 0 and SKU_INVALID has ordinal 4.
 */
package com.beltatia.platform.services.purchases

/**
 * The ordinal is sent to analytics as the error code, so the order stays fixed.
 */
enum class PurchaseErrorType {
    FAILED,
    USER_CANCELED,
    PURCHASE_PENDING,
    PRODUCT_ALREADY_OWNED,
    SKU_INVALID,
}
