/*
 * Two receipt kinds; the receipt server answers receiptType as SANDBOX.
 */
package com.beltatia.platform.services.purchases

enum class ReceiptType {
    PRODUCTION,
    SANDBOX,
}
