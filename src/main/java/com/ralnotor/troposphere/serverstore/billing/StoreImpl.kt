/*
 * Wraps a Play Billing client bound to an activity; it connects on construction and reports
 * purchase outcomes to a StoreListener. Queries run as coroutines on the main dispatcher through
 * RetryPolicies.taskExecutionRetryPolicy, which starts a connection and waits two seconds first
 * whenever the client is not ready. A disconnect schedules a reconnect with exponential backoff,
 * using a counter that a successful setup resets. JSON product records are turned into a JSON
 * array of display data (prices, periods, intro and promo offers) plus a map from product id to
 * details and offer token, which buySubscription later consumes.
 */
package com.ralnotor.troposphere.serverstore.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.queryPurchasesAsync
import com.ralnotor.troposphere.serverstore.R
import com.ralnotor.troposphere.serverstore.model.AppProductDetails
import com.ralnotor.troposphere.utils.json
import com.ralnotor.troposphere.utils.logging.TropoLogger
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

private const val TAG = "ServerStore"

internal class StoreImpl(
    private val activity: Activity,
    private val storeListener: StoreListener
) : Store,
    PurchasesUpdatedListener,
    BillingClientStateListener {

    /**
     * This object is the purchases listener, and connectToPlayBillingService also passes it as the
     * connection state listener, so purchase results and setup or disconnect events all come back
     * here.
     */
    private val billingManager: BillingClient = BillingClient.newBuilder(activity)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    /**
     * Connecting at construction means onBillingSetupFinished, and the purchases report it
     * triggers, can arrive before any other method is called.
     */
    init {
        connectToPlayBillingService()
    }

    override fun buySubscription(details: Any, replacedSku: String?, replacedToken: String?) {
        // details must be a Pair of ProductDetails and offer token, as produced in the
        // purchaseArgs map of getProductDetails; a value that is not a Pair throws
        // ClassCastException here.
        val detailsData = details as Pair<ProductDetails, String>
        val flowParamsBuilder = BillingFlowParams.newBuilder()
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(detailsData.first)
                .setOfferToken(detailsData.second)
                .build()
        )
        flowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList)

        // Only the old token goes into the update params, and a replacement is requested only when
        // both the sku and the token are non-null.
        if (replacedSku != null && replacedToken != null) {
            val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(replacedToken)
                .build()
            flowParamsBuilder.setSubscriptionUpdateParams(updateParams)
        }

        val flowParams = flowParamsBuilder.build()
        // The purchase outcome arrives later through onPurchasesUpdated.
        billingManager.launchBillingFlow(activity, flowParams)
    }

    override fun getLastSubscriptions(callback: (List<HistoryPurchase>?) -> Unit) {
        RetryPolicies.taskExecutionRetryPolicy(billingManager, this) {
            // Without subscription support the callback gets null, the same result as an empty
            // history.
            if (!isSubscriptionSupported()) {
                callback(null)
                return@taskExecutionRetryPolicy
            }

            val result: MutableMap<String, HistoryPurchase> = mutableMapOf()

            val params = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            val purchaseHistoryResult = billingManager.queryPurchaseHistory(params)

            // A failed history query leaves the map empty, so the callback receives null.
            if (purchaseHistoryResult.billingResult.responseCode == BillingResponseCode.OK) {
                // Keyed by product id: a record listing several products adds one entry per
                // product, and when a product appears in several records the last one iterated
                // wins.
                purchaseHistoryResult.purchaseHistoryRecordList.orEmpty()
                    .forEach { purchase ->
                        purchase.products.forEach { sku ->
                            result[sku] = HistoryPurchase(sku, purchase.purchaseToken)
                        }
                    }
            }

            if (result.isEmpty()) {
                callback(null)
            } else {
                callback(result.values.toList())
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // OK goes on to acknowledge and report the purchases, USER_CANCELED becomes a cancel,
        // ITEM_ALREADY_OWNED is reported as error 424 and every other code as error 599.
        when (result.responseCode) {
            BillingResponseCode.OK -> {
                // Goes through the connected-task policy, which reconnects first if the client is
                // not ready.
                RetryPolicies.taskExecutionRetryPolicy(
                    billingManager,
                    this,
                    PurchasesUpdatedTask(purchases, this)
                )
            }
            BillingResponseCode.USER_CANCELED -> {
                storeListener.onPurchaseCancel()
            }
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                storeListener.onPurchaseError(599, "Billing unavailable")
            }
            BillingResponseCode.ITEM_UNAVAILABLE -> {
                storeListener.onPurchaseError(599, "Item unavailable")
            }
            BillingResponseCode.DEVELOPER_ERROR -> {
                storeListener.onPurchaseError(599, "Developer error")
                TropoLogger.d(TAG, "Your app's configuration is incorrect. Review in the Google Play Console. " +
                        "Possible causes of this error include: APK is not signed with release key; " +
                        "SKU productId mismatch.")
            }
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                storeListener.onPurchaseError(599, "Service Disconnected")
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                storeListener.onPurchaseError(424, "Item already owned")
            }
            BillingResponseCode.SERVICE_TIMEOUT -> {
                storeListener.onPurchaseError(599, "Service timeout")
            }
            else -> {
                storeListener.onPurchaseError(599, "Billing error: ${result.responseCode}")
                TropoLogger.d(TAG, "BillingClient.BillingResponse error code: ${result.responseCode}")
            }
        }
    }

    /**
     * Acknowledges each unacknowledged purchase one after another, then hands the whole list to
     * onPurchaseSuccess; a null list skips that call.
     */
    internal suspend fun acknowledgeNewPurchases(purchases: List<Purchase>?) {
        purchases.orEmpty().forEach { purchase ->
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingManager.acknowledgePurchase(params)
            }
        }
        purchases?.let { storeListener.onPurchaseSuccess(it) }
    }

    override fun getPurchases(callback: (List<Purchase>) -> Unit) {
        RetryPolicies.taskExecutionRetryPolicy(billingManager, this) {
            TropoLogger.d(TAG, "queryPurchasesAsync called")
            val purchases = hashSetOf<Purchase>()

            // Unlike getLastSubscriptions, an unsupported or disconnected client means the
            // callback is never called.
            if (!isSubscriptionSupported()) {
                TropoLogger.d(TAG, "Skipping getPurchases. Manager disconnected.")
                return@taskExecutionRetryPolicy
            }

            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            // The suspending form is awaited inside this coroutine, so the purchases are read here
            // directly rather than through a listener.
            val result = billingManager.queryPurchasesAsync(params)
            purchases.addAll(result.purchasesList)
            TropoLogger.d(TAG, "queryPurchasesAsync SUBS results: ${result.purchasesList}")

            // Pending acknowledgements are sent one by one before the callback, which receives the
            // purchases as the query returned them.
            purchases.forEach { purchase ->
                if (!purchase.isAcknowledged) {
                    val ackParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    billingManager.acknowledgePurchase(ackParams)
                }
            }
            return@taskExecutionRetryPolicy callback(purchases.toList())
        }
    }

    /**
     * True only for an OK response; every other code is logged and treated as unsupported.
     */
    private fun isSubscriptionSupported(): Boolean {
        val result = billingManager.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (result.responseCode != BillingResponseCode.OK) {
            TropoLogger.d(TAG, "isSubscriptionSupported() got an error response: ${result.responseCode}")
        }
        return result.responseCode == BillingResponseCode.OK
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        // Only a successful setup resets the reconnect backoff and reports the current
        // subscription purchases to the listener; a failed setup does nothing here.
        if (result.responseCode ==  BillingResponseCode.OK) {
            RetryPolicies.resetConnectionRetryPolicyCounter()
            getPurchases { purchases ->
                storeListener.onPurchaseSuccess(purchases)
            }
        }
    }

    override fun getProductDetails(products: JSONArray, callback: (AppProductDetails?) -> Unit) {
        RetryPolicies.taskExecutionRetryPolicy(billingManager, this) {
            // Promotion subscription ids are collected alongside the main ids, so one request
            // fetches both kinds.
            val skuList = getProductIdList(products)
            // An empty input array returns null before any query is made.
            if (products.isEmpty()) {
                return@taskExecutionRetryPolicy callback(null)
            }

            val productsDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    skuList.map { sku ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    }
                ).build()

            val productResult = billingManager.queryProductDetails(productsDetailsParams)

            // Null results when the query fails, returns no list, or matches none of the input
            // products' main ids.
            if (productResult.billingResult.responseCode == BillingResponseCode.OK &&
                productResult.productDetailsList != null
            ) {
                val storeData = getStoreData(products, productResult.productDetailsList!!)
                if (storeData.isNotEmpty()) {
                    // Built from every returned product, promotion ids included, so a promo's
                    // details and offer token can be passed to buySubscription.
                    val purchaseArgs = getPurchaseArgs(productResult.productDetailsList!!)
                    return@taskExecutionRetryPolicy callback(
                        AppProductDetails(
                            storeData,
                            purchaseArgs
                        )
                    )
                }
            }
            // Reached only when no store data could be built.
            callback(null)
            TropoLogger.d(TAG, "query details started $skuList")
        }
    }

    /**
     * The insertion-ordered set queries an id shared by several products, or a promo id equal to a
     * main id, only once, in order of first appearance.
     */
    private fun getProductIdList(products: JSONArray): List<String> {
        val skuList = mutableSetOf<String>()
        products.toJSONList().forEach {
            // subscription_id is read from every product; the promotion id is found by its dotted
            // path and added only when present.
            skuList.add(it.getString(SUBSCRIPTION_ID))
            it.searchString(PROMOTION_SUBSCRIPTION_ID)?.let { arg -> skuList.add(arg) }
        }
        return skuList.toList()
    }

    /**
     * Produces one entry per input product whose main subscription_id came back from the store, in
     * input order; products without returned details are left out.
     */
    private fun getStoreData(
        products: JSONArray,
        detailList: List<ProductDetails>
    ): JSONArray {
        val storeData = JSONArray()

        // Indexing by product id lets each input product be matched with both its main and its
        // promotion details.
        val detailsMap = mutableMapOf<String, ProductDetails>()
        detailList.forEach {
            detailsMap[it.productId] = it
        }

        products.toJSONList().forEach { product ->
            val productDetails = detailsMap[product.getString(SUBSCRIPTION_ID)]
            if (productDetails != null) {
                val mainPricePhase = mainPhase(productDetails)

                val productData = json(
                    ARG_APP_PRODUCT_ID to product.get(ARG_APP_PRODUCT_ID),
                    ARG_STORE_PRODUCT_ID to product.get(ARG_STORE_PRODUCT_ID),
                    ARG_EXTENDED_DESCRIPTION to product.get(ARG_EXTENDED_DESCRIPTION),
                    ARG_SUBSCRIPTION_PERIOD to periodFromISO8601(mainPricePhase.billingPeriod)
                )
                productData.put(ARG_PRICE, mainPricePhase.formattedPrice)
                productData.put(ARG_INTRO, getIntro(productDetails))

                // A promo counts only if its id was queried and returned; otherwise the main
                // subscription's title and description are used.
                val promoId = product.search(PROMOTION_SUBSCRIPTION_ID) as String?
                val promoDetails = promoId?.let { detailsMap[it] }

                if (promoDetails == null) {
                    // if promo subscription not found, send title & description of main subscription
                    productData.put(ARG_TITLE, trimAppName(productDetails.title))
                    productData.put(ARG_DESCRIPTION, productDetails.description)
                } else {
                    // if promo found, send title & description of this promo
                    productData.put(ARG_TITLE, trimAppName(promoDetails.title))
                    productData.put(ARG_DESCRIPTION, promoDetails.description)
                    // if promo found, we also add 'promo' parameter in add it into store json
                    val promoData = getPromo(promoDetails)
                    // is_resubscription is copied unchanged from the input product's promotion
                    // object.
                    promoData.put(
                        ARG_IS_RESUBSCRIPTION,
                        product.search(ARG_PROMO_IS_RESUBSCRIPTION)
                    )
                    productData.put(ARG_PROMO, promoData)
                }
                storeData.add(productData)
            }
        }
        return storeData
    }

    /**
     * Takes the last pricing phase of the first offer as the recurring price; null or empty offer
     * details throw.
     */
    private fun mainPhase(details: ProductDetails) =
        details.subscriptionOfferDetails!!.first().pricingPhases.pricingPhaseList.last()

    /**
     * Returns the first zero-priced phase across all offers, in offer and then phase order, or
     * null when no phase is free.
     */
    private fun trialPhase(details: ProductDetails) =
        details.subscriptionOfferDetails
            .orEmpty()
            .flatMap { offer ->
                offer.pricingPhases.pricingPhaseList.filter { it.priceAmountMicros == 0L }
            }
            .firstOrNull()

    /**
     * Returns the first non-free phase that is not the last one of its offer; for phases priced 0,
     * 4.99, 9.99 it picks 4.99, and for a single 9.99 phase it returns null.
     */
    private fun introPricePhase(details: ProductDetails) =
        details.subscriptionOfferDetails
            .orEmpty()
            .flatMap { offer ->
                offer.pricingPhases.pricingPhaseList.filterIndexed { index, i ->
                    i.priceAmountMicros != 0L && index < offer.pricingPhases.pricingPhaseList.size - 1
                }
            }
            .firstOrNull()

    /**
     * Cuts at the last '(' and trims, so "Pro Monthly (Some App)" becomes "Pro Monthly"; a name
     * with no '(' or one starting with '(' is returned unchanged.
     */
    private fun trimAppName(name: String): String {
        val index = name.lastIndexOf('(')
        return if (index > 0) {
            name.substring(0, index).trim()
        } else {
            name
        }
    }

    /**
     * Maps each returned product id to its details and the first offer's token, the pair
     * buySubscription expects; a product without offers throws.
     */
    private fun getPurchaseArgs(
        productDetailsList: List<ProductDetails>
    ): Map<String, Pair<ProductDetails, String>> {
        val purchaseArgs = mutableMapOf<String, Pair<ProductDetails, String>>()

        productDetailsList.forEach { productDetails ->
            val productId = productDetails.productId
            val offerToken = productDetails.subscriptionOfferDetails!!.first().offerToken
            purchaseArgs[productId] = Pair(productDetails, offerToken)
        }

        return purchaseArgs
    }

    override fun close() {
        billingManager.endConnection()
    }

    /**
     * Shared by every StoreImpl, so backoff progress made by one instance carries over to another
     * until a successful setup resets it.
     */
    object RetryPolicies {
        const val maxRetry = 5
        const val baseDelayMillis = 500
        /**
         * Fixed wait after startConnection; the task runs afterwards whether or not setup has
         * finished.
         */
        const val taskDelay = 2000L // Set delay time in ms

        /**
         * Starting at 1 makes the first backoff 500 × 2¹ = 1000 ms.
         */
        val retryCounter: AtomicInteger = AtomicInteger(1)

        fun resetConnectionRetryPolicyCounter() {
            retryCounter.set(1)
        }

        fun connectionRetryPolicy(block: () -> Unit) {
            // Each call builds a new scope with its own Job on the main dispatcher, so separate
            // retries and tasks run independently of each other.
            CoroutineScope(Job() + Dispatchers.Main).launch(
                block = ConnectionRetry(block)
            )
        }

        fun taskExecutionRetryPolicy(
            billingClient: BillingClient,
            listener: StoreImpl,
            task: suspend () -> Unit
        ) {
            CoroutineScope(Job() + Dispatchers.Main).launch(
                block = ConnectedTask(billingClient, listener, task)
            )
        }
    }

    override fun onBillingServiceDisconnected() {
        // Each disconnect schedules one delayed reconnect; once the counter reaches the limit,
        // later disconnects do nothing until a setup succeeds.
        RetryPolicies.connectionRetryPolicy {
            connectToPlayBillingService()
        }
    }

    /**
     * Returns whether a connection attempt was started; a ready client is left alone.
     */
    private fun connectToPlayBillingService(): Boolean {
        if (!billingManager.isReady) {
            billingManager.startConnection(this)
            return true
        }
        return false
    }

    /**
     * The discounted phase overwrites the trial's price. For a free P7D trial followed by three
     * discounted cycles, price is the discounted formatted price, trial_period comes from P7D,
     * number_of_periods is 3 and payment_mode is free_trial_and_pay_as_you_go.
     */
    private fun getIntro(details: ProductDetails): JSONObject? {
        val trialPhase = trialPhase(details)
        val payAsYouGoPhase = introPricePhase(details)
        val result = json()
        if (trialPhase != null) {
            result.put(ARG_TRIAL_PERIOD, periodFromISO8601(trialPhase.billingPeriod))
            result.put(ARG_PRICE, "0 ${trialPhase.priceCurrencyCode}")
            result.put(ARG_PAYMENT_MODE, "free_trial")
        }
        if (payAsYouGoPhase != null) {
            result.put(ARG_SUBSCRIPTION_PERIOD, periodFromISO8601(payAsYouGoPhase.billingPeriod))
            result.put(ARG_PRICE, payAsYouGoPhase.formattedPrice)
            result.put(ARG_PAYMENT_MODE, "pay_as_you_go")
            result.put(ARG_NUMBER_OF_PERIODS, payAsYouGoPhase.billingCycleCount)
        }
        if (trialPhase != null && payAsYouGoPhase != null) {
            result.put(ARG_PAYMENT_MODE, "free_trial_and_pay_as_you_go")
        }
        // With neither a free nor a discounted phase nothing was added, and null is returned.
        if (result.isEmpty()) {
            return null
        }
        return result
    }

    /**
     * Describes a promotion by its recurring price and period. number_of_periods holds the trial
     * length text when a free phase exists, otherwise the discount's cycle count, or null when
     * there is neither.
     */
    private fun getPromo(details: ProductDetails): JSONObject {
        val mainPhase = mainPhase(details)
        val trialPhase = trialPhase(details)
        val payAsYouGoPhase = introPricePhase(details)

        val periods = when {
            trialPhase != null -> periodFromISO8601(trialPhase.billingPeriod)
            else -> payAsYouGoPhase?.billingCycleCount
        }

        return json(
            ARG_PRICE to mainPhase.formattedPrice,
            ARG_TYPE to "subscription",
            ARG_SUBSCRIPTION_PERIOD to periodFromISO8601(mainPhase.billingPeriod),
            ARG_PAYMENT_MODE to if (trialPhase == null) "pay_as_you_go" else "free_trial",
            ARG_NUMBER_OF_PERIODS to periods
        )
    }

    /**
     * Turns an ISO 8601 duration into text, counting years as 365 days, months as 30 and weeks as
     * 7. Below 360 days it returns a day count, so P1M gives 30 with the days plural. Otherwise it
     * joins the parts, so P1Y gives 1 with the years plural and P12M, exactly 360 days, gives 12
     * with the months plural.
     */
    private fun periodFromISO8601(period: String): String {
        // find is not anchored, so any string containing P matches; a bare "P" leaves every group
        // empty and yields a count of 0 days.
        val regex = "P((\\d+)Y)?((\\d+)M)?((\\d+)W)?((\\d+)D)?".toRegex()
        val match = regex.find(period) ?: return ""
        var result = StringBuilder()
        var daysTotal = 0

        // Groups 2, 4, 6 and 8 hold the numbers inside each optional unit group; an absent unit
        // leaves its group empty and is skipped.
        for (i in listOf(2, 4, 6, 8)) {
            val value = match.groupValues[i]
            if (value.isNotEmpty()) {
                val numVal = value.toInt()
                val resource = when (i) {
                    2 -> R.plurals.years
                    4 -> R.plurals.months
                    6 -> R.plurals.weeks
                    else -> R.plurals.days
                }
                val multiplier = when (i) {
                    2 -> 365
                    4 -> 30
                    6 -> 7
                    else -> 1
                }
                val quantity = activity.resources.getQuantityString(resource, numVal)
                daysTotal += numVal * multiplier
                result.append("$numVal $quantity ")
            }
        }

        return if (daysTotal < 360) {
            "$daysTotal ${activity.resources.getQuantityString(R.plurals.days, daysTotal)}"
        } else {
            result.toString().trim()
        }
    }

    /**
     * Keys shared by the input product records and the JSON returned to callers.
     */
    companion object {
        private const val ARG_APP_PRODUCT_ID = "app_product_id"
        private const val ARG_STORE_PRODUCT_ID = "store_product_id"
        private const val ARG_EXTENDED_DESCRIPTION = "extended_description"
        private const val ARG_PRICE = "price"
        private const val ARG_TITLE = "title"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_PROMO = "promo"
        private const val ARG_INTRO = "intro"
        private const val ARG_SUBSCRIPTION_PERIOD = "subscription_period"
        private const val ARG_PAYMENT_MODE = "payment_mode"
        private const val ARG_NUMBER_OF_PERIODS = "number_of_periods"
        private const val ARG_TRIAL_PERIOD = "trial_period"
        private const val ARG_TYPE = "type"

        private const val ARG_IS_RESUBSCRIPTION = "is_resubscription"

        private const val SUBSCRIPTION_ID = "subscription_id"

        /**
         * Dotted paths used with search to look inside the nested promotion object.
         */
        private const val PROMOTION_SUBSCRIPTION_ID = "promotion.$SUBSCRIPTION_ID"
        private const val ARG_PROMO_IS_RESUBSCRIPTION = "promotion.$ARG_IS_RESUBSCRIPTION"

        /** Acknowledges the purchases of an update; the listener hears of them. */
        suspend fun onPurchasesUpdatedTask(purchases: List<Purchase>?, impl: StoreImpl) {
            impl.acknowledgeNewPurchases(purchases)
        }
    }
}
