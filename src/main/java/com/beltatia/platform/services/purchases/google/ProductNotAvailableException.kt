package com.beltatia.platform.services.purchases.google

/**
 * Thrown when a purchase is asked for a product that the store did not list.
 */
internal class ProductNotAvailableException : Exception()
