/*
 * Only GOOGLE makes the factory build a billing; NONE gives null.
 */
package com.beltatia.platform.services.purchases

enum class BillingManagerType {
    NONE,
    GOOGLE,
}
