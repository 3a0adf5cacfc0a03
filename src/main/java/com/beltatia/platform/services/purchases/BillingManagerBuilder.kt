package com.beltatia.platform.services.purchases

import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer

/**
 * Builds a [BillingManager] from the given [BillingManagerSettings].
 */
class BillingManagerBuilder(private val billingManagerSettings: BillingManagerSettings) {
    private var payloadBuilder: PayloadBuilder? = null

    /**
     * This method forces to a billing manager to be selected first.
     *
     * @throws IllegalStateException thrown only if there's already a billing manager type selected.
     * */
    private fun checkManagerAlreadySelected() {
        // This passes only while the type is still NONE, so a second withGoogle() call throws
        // IllegalStateException.
        check(billingManagerSettings.getType() == BillingManagerType.NONE) {
            "Cannot use None billing provider"
        }
    }

    /**
     * Create the [BillingManager] with the supplied settings.
     *
     * @return the new [BillingManager] instance.
     * */
    fun build(): BillingManager {
        // A null from the factory becomes an IllegalStateException through error().
        val billing = BillingManagerFactory.createBillingManager(billingManagerSettings)
                ?: error("Billing required. Please provide a correct BillingManagerType.")

        val billingManager = BillingManager(billingManagerSettings.getContext(), billing, billingManagerSettings.getType())

        // For non-Google types the payload builder is dropped without a call, because
        // setPayloadBuilder would throw UnsupportedOperationException for them.
        payloadBuilder?.let {
            if (BillingManagerType.GOOGLE == billingManagerSettings.getType()) {
                billingManager.setPayloadBuilder(it)
            }
        }

        return billingManager
    }

    /**
     * Sets the consumables with a list of product ids.
     *
     * @param products contain a list of product ids to be set.
     * */
    fun withConsumables(products: List<String>): BillingManagerBuilder {
        billingManagerSettings.putProperty("consumablesKey", products)
        return this
    }

    /**
     * Sets a custom player id provider.
     *
     * @param provider provides a custom player id.
     * */
    fun withCustomPlayerId(provider: CustomPlayerIdProvider): BillingManagerBuilder {
        billingManagerSettings.putProperty("customPlayerIdProvider", provider)
        return this
    }

    /**
     * Define whether we should enable/disable log prints or not.
     *
     * @param debug used to enabled/disable logs.
     * */
    fun withDebug(debug: Boolean) =
            apply { billingManagerSettings.setDebug(debug) }

    /**
     * Sets the services to be enabled.
     *
     * @param enabledServices list of the enabled services.
     * */
    fun withEnabledServices(enabledServices: List<String>):BillingManagerBuilder {
        billingManagerSettings.setEnabledServices(enabledServices)
        return this
    }

    /**
     * Sets Google Play as billing manager type. Fails through
     * [checkManagerAlreadySelected] if a type was already selected.
     * */
    fun withGoogle(): BillingManagerBuilder {
        checkManagerAlreadySelected()

        billingManagerSettings.setType(BillingManagerType.GOOGLE)

        //Only set the default if there's no other receipt verifier selected before
        if (billingManagerSettings.getProperty("receiptVerifier") == null) {
            billingManagerSettings.putProperty("receiptVerifier", ReceiptVerifierServer())
        }
        return this
    }

    /**
     * Sets the payload builder, applied only when Google is the
     * billing manager type.
     *
     * @param builder the payload builder to use.
     * */
    fun withPayloadBuilder(builder: PayloadBuilder?): BillingManagerBuilder {
        this.payloadBuilder = builder
        return this
    }

    /**
     * Defines your product code bundle that will be used on the
     * Google Play store. This needs to be done in order to be
     * able to query the product details.
     *
     * @param products required to query product details.
     * */
    fun withProducts(products: List<String>): BillingManagerBuilder {
        billingManagerSettings.putProperty("productsKey", products)
        return this
    }
}
