// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the types and members this project calls. The store behind it is PlayStore.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * This changes nothing here, whereas in the Play Billing Library it turns on support for
         * pending purchases.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener ?: error("A PurchasesUpdatedListener is required"))
    }

    companion object {
        /**
         * The context is ignored here. The library's client uses it to reach the Play Store
         * service.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }

    /**
     * Here the client is ready at once and the listener hears OK synchronously, and
     * onBillingServiceDisconnected is never called. The library connects asynchronously and can
     * fail or disconnect.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * This answers synchronously before returning, with the code PlayStore gives for each query.
     * The library answers asynchronously.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val code = PlayStore.nextQueryCode()
        val details = if (code == BillingResponseCode.OK) PlayStore.productDetails(params.productList) else emptyList()
        listener.onProductDetailsResponse(BillingResult(code), details)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), PlayStore.ownedPurchases(params.productType))
    }

    /** Answers unpaid (USER_CANCELED) unless PlayStore.payNextFlow() was called for this flow. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val details = params.productDetailsParamsList.firstOrNull()?.productDetails
            ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product details")
        PlayStore.purchase(activity.packageName, details, params.subscriptionUpdateParams?.oldPurchaseToken) { result, purchases ->
            android.os.Handler(activity.mainLooper).post { listener.onPurchasesUpdated(result, purchases) }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Acknowledge and consume also answer synchronously on the calling thread, unlike the
     * library's asynchronous calls.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        listener.onAcknowledgePurchaseResponse(BillingResult(PlayStore.acknowledge(params.purchaseToken)))
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        listener.onConsumeResponse(BillingResult(PlayStore.consume(params.purchaseToken)), params.purchaseToken)
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

/** A purchase as the store signs it: the JSON receipt and its signature. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val orderId: String get() = json.optString("orderId")
    val packageName: String get() = json.optString("packageName")
    val products: List<String> get() = listOf(json.getString("productId"))
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val purchaseToken: String get() = json.getString("purchaseToken")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")
    val isAutoRenewing: Boolean get() = json.optBoolean("autoRenewing")
    val developerPayload: String get() = json.optString("developerPayload")
    val purchaseState: Int
        get() = when (json.optInt("purchaseState")) {
            0 -> PurchaseState.PURCHASED
            4 -> PurchaseState.PENDING
            else -> PurchaseState.UNSPECIFIED_STATE
        }

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val title: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { products = productList }
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val subscriptionUpdateParams: SubscriptionUpdateParams?,
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            private var token: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun setOfferToken(offerToken: String) = apply { token = offerToken }
            fun build() = ProductDetailsParams(details ?: error("Product details are required"), token)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class SubscriptionUpdateParams private constructor(val oldPurchaseToken: String) {
        class Builder internal constructor() {
            private var token = ""
            fun setOldPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
            fun build() = SubscriptionUpdateParams(token)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = listOf<ProductDetailsParams>()
        private var update: SubscriptionUpdateParams? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { products = list }
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { update = params }
        fun build() = BillingFlowParams(products, update)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
