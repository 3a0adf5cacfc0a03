/*
 * Its name is the last field of ProductInfo's builder string.
 */
package com.beltatia.platform.services.purchases

enum class ProductType {
    IN_APP,
    SUBSCRIPTION,
}
