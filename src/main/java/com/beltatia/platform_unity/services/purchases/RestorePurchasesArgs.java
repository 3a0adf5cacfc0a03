/*
 * Carries whether the restore succeeded and each restored item. The fields have no getters and are
 * never read in Java; they exist only to be serialized.
 */
package com.beltatia.platform_unity.services.purchases;

import java.util.List;

/**
 * The onPurchasesRestoreFinished message; Gson turns the field names into the JSON keys Unity reads.
 */
class RestorePurchasesArgs {
    private final boolean success;
    private final List<RestoredPurchase> purchases;

    RestorePurchasesArgs(boolean success, List<RestoredPurchase> purchases) {
        this.success = success;
        this.purchases = purchases;
    }
}
