/*
 * Pairs a restored item's sku with its order id. Like RestorePurchasesArgs, it has only fields to
 * serialize and no getters.
 */
package com.beltatia.platform_unity.services.purchases;

/**
 * One restored item of the onPurchasesRestoreFinished message; Gson turns the field names into the
 * JSON keys Unity reads.
 */
class RestoredPurchase {
    private final String sku;
    private final String orderId;

    RestoredPurchase(String sku, String orderId) {
        this.sku = sku;
        this.orderId = orderId;
    }
}
