/*
 * Stands in for Google Play Billing's client (com.android.billingclient:billing, BillingClient and the types it
 * answers with), which needs the Play Store. It connects at once and answers as for a user who bought nothing:
 * no purchases, no history, no products on sale, and every purchase flow ends with USER_CANCELED.
 * Only a test's own call adds a purchase (BillingClient.purchases).
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        main.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
    }

    fun isFeatureSupported(feature: String) =
        BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    /** The user leaves the flow without buying. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    companion object {
        /** The user's purchases: none, unless a test adds one. */
        @JvmField
        val purchases = mutableListOf<Purchase>()

        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

class Purchase(productId: String, val purchaseToken: String) {
    val products = listOf(productId)
    val isAutoRenewing = true
    var isAcknowledged = false
        internal set
}

class PurchaseHistoryRecord(val products: List<String>, val purchaseToken: String)

/** A product on sale, with its offers; this store sells nothing, so nothing makes one. */
interface ProductDetails {
    val productId: String
    val title: String
    val description: String
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?

    interface SubscriptionOfferDetails {
        val offerToken: String
        val pricingPhases: PricingPhases
    }

    interface PricingPhases {
        val pricingPhaseList: List<PricingPhase>
    }

    interface PricingPhase {
        val priceAmountMicros: Long
        val formattedPrice: String
        val priceCurrencyCode: String
        val billingPeriod: String
        val billingCycleCount: Int
    }
}
