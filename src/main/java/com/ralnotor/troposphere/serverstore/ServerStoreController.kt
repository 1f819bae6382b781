/*
 * Connects the app's billing store to the navigation layer's action requests: it lists store
 * products, starts subscription purchases and checks existing purchases with a server, reporting
 * analytics along the way. handleAction routes each action string. get_products_details fills the
 * products and skuDetails maps, and do_in_app_purchase reads them, so details must be fetched
 * before a purchase can start. The purchase result comes back through the StoreListener callbacks,
 * which answer the listener saved when the purchase began. store is only created in onAppLaunch,
 * so every store call depends on that having run first.
 */
package com.ralnotor.troposphere.serverstore

import android.app.Activity
import android.view.View
import com.android.billingclient.api.Purchase
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.NavigationManager.ActionRequestListener
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.serverstore.actions.restoreSubscriptions
import com.ralnotor.troposphere.serverstore.analytics.Analytics
import com.ralnotor.troposphere.serverstore.billing.HistoryPurchase
import com.ralnotor.troposphere.serverstore.billing.Store
import com.ralnotor.troposphere.serverstore.billing.StoreImpl
import com.ralnotor.troposphere.serverstore.billing.StoreListener
import com.ralnotor.troposphere.serverstore.cache.ProductsCache
import com.ralnotor.troposphere.serverstore.cache.SharedPreferencesProductsCache
import com.ralnotor.troposphere.serverstore.network.PurchaseValidatorImpl
import com.ralnotor.troposphere.serverstore.network.SkuProviderImpl
import com.ralnotor.troposphere.utils.ProductManager
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.json
import com.ralnotor.troposphere.utils.setError
import com.ralnotor.troposphere.utils.setResponse
import org.jsonmap.JSONObject

@TroposphereController(preferences = "server_store")
class ServerStoreController(navigationManager: NavigationManager) :
    ModController<View, Mod>(navigationManager), StoreListener {

    lateinit var productManager: ProductManager
    private lateinit var store: Store
    private lateinit var cache: ProductsCache

    /**
     * Provider products keyed by store_product_id. putAll overwrites entries with the same id, and
     * the shown code never removes entries.
     */
    private val products = mutableMapOf<String, JSONObject>()
    /**
     * Store purchase objects keyed by the SKU that getSKU derives. A purchase hands the matching
     * object to buySubscription.
     */
    private val skuDetails = mutableMapOf<String, Any?>()

    /**
     * Holds the requester of the purchase in progress. A new purchase replaces it, and the error,
     * success and cancel callbacks all answer it.
     */
    private var purchaseListener: ActionRequestListener? = null
    /**
     * Sent with the next server validation and cleared only when that validation succeeds, so a
     * failed validation keeps it for the next try.
     */
    private var offerCode: String? = null

    /**
     * Analytics payload of the purchase in progress. Each callback clears it, so a callback with
     * no started purchase sends no analytics event.
     */
    private var analyticsData: JSONObject? = null
    private var purchaseHistory: List<HistoryPurchase>? = null

    override fun init() {
        // The products cache is stored in this controller's own preferences.
        cache = SharedPreferencesProductsCache(prefs())
        productManager = ProductManager.getInstance(activity)
        productManager.addStore(this, mod.products)
    }

    @NotificationMethod("app.launch", "app.launch_from_background")
    fun onAppLaunch() {
        restoreSubscriptions()
        // A new store is built on every launch or return from background, and onAppExit closes it.
        store = StoreImpl(activity as Activity, this)
        verifyPurchases()
    }

    @NotificationMethod("app.exit", "app.exit_to_background")
    fun onAppExit() {
        store.close()
    }

    /**
     * When launch triggers this, no listener is passed, so the result only updates the cache and
     * nobody is answered.
     */
    private fun verifyPurchases(listener: ActionRequestListener? = null) {
        store.getPurchases { purchases ->
            // Drop cached products whose purchases are gone and restore subscriptions if anything changed
            val purchaseTokens = purchases.map { it.purchaseToken }
            if (cache.filterProducts(purchaseTokens)) {
                restoreSubscriptions()
            }
            // Nothing to do if nothing purchased
            if (purchases.isEmpty()) return@getPurchases

            // Verify the purchases on the server and save the result
            PurchaseValidatorImpl(mod.verifyUrl, mod.jwsPublicKey)
                .validatePurchase(purchases, offerCode, { validated ->
                    offerCode = null
                    // The cache stores the server's validated result together with the raw
                    // purchases, and subscriptions are then restored from it.
                    cache.saveProducts(validated, purchases)
                    restoreSubscriptions()
                    listener?.setResponse(CacheResponse.OK)
                }, { response ->
                    Analytics.onError(response, BaseController.getErrorTitle(response.statusCode))
                    listener?.setResponse(response)
                })
        }
    }

    override fun handleAction(
        action: String,
        params: JSONObject,
        sessionTag: Any?,
        listener: ActionRequestListener?
    ) {
        when (action) {
            ACTION_VERIFY -> verifyPurchases(listener)
            ACTION_GET_PRODUCTS_DETAILS -> {
                val skuProvider = SkuProviderImpl(this)
                // The SKU provider gets the last subscriptions from the store along with the
                // caller's params, so the history is fetched first.
                store.getLastSubscriptions { historyPurchases ->
                    purchaseHistory = historyPurchases
                    skuProvider.getAvailableSku(historyPurchases, params, { products ->
                        val productsMap = products.toJSONList().associateBy { product ->
                            product.getString(ARG_STORE_PRODUCT_ID)
                        }
                        // For example, a product {"store_product_id":"p1"} is stored under "p1"
                        // for a later do_in_app_purchase.
                        this.products.putAll(productsMap)

                        store.getProductDetails(products, { purchaseArguments ->
                            if (purchaseArguments == null) {
                                // A null result means the store returned no details, and the
                                // request ends here with an error.
                                listener.setError("Product list is empty")
                                return@getProductDetails
                            }

                            // The merge keeps purchase objects from earlier requests, and a
                            // repeated SKU is overwritten.
                            this.skuDetails += purchaseArguments.purchaseArgs

                            // A view event is sent only for detail entries whose id also appears
                            // in the provider's list, and the provider's product is the one
                            // reported.
                            purchaseArguments.details.toJSONList().forEach { product ->
                                products.toJSONList().firstOrNull {
                                    it.get(ARG_STORE_PRODUCT_ID) == product.get(ARG_STORE_PRODUCT_ID)
                                }?.let(Analytics::onViewProduct)
                            }

                            val productsDetails = purchaseArguments.details
                            logf("product list: $productsDetails")
                            listener.setResponse(productsDetails.toString())
                        })
                    }, { error ->
                        Analytics.onError(error)
                        listener.setError(error)
                    })
                }
            }
            ACTION_DO_IN_APP_PURCHASE -> {
                val productId = params.getString(ACTION_ARG_STORE_PRODUCT_ID)
                val product = products[productId]
                // If the product is missing, the SKU is "", which finds nothing in skuDetails and
                // leads to "Product not found".
                val sku = getSKU(product)
                val purchaseObject = skuDetails[sku]

                if (product == null || purchaseObject == null) {
                    listener.setError("Product not found")
                    return
                }
                // These replaces fields can be null. When present, they name the subscription and
                // token that this purchase replaces.
                val oldSku = product.search("replaces.$SUBSCRIPTION_ID") as String?
                val oldToken = product.search("replaces.token") as String?
                purchaseListener = listener
                store.buySubscription(purchaseObject, oldSku, oldToken)
                offerCode = params.optString("offer_code")

                val data = analyticsData(product)
                Analytics.onPurchaseStart(data)
                analyticsData = data
            }
            else -> listener.setResponse(CacheResponse.NOT_FOUND)
        }
    }

    /**
     * A promotion SKU takes precedence. For example, promotion.subscription_id "promo_m" with
     * subscription_id "base_m" gives "promo_m", and without a promotion it gives "base_m".
     */
    private fun getSKU(product: JSONObject?): String {
        return if (product == null) ""
        else product.search(PROMOTION_SUBSCRIPTION_ID) as String? ?: product.searchString(SUBSCRIPTION_ID)
    }

    /**
     * is_promo is true whenever a promotion key is present. is_resubscription defaults to false
     * when the promotion does not set it.
     */
    private fun analyticsData(product: JSONObject) = json(
        "store_product_id" to product.get(ARG_STORE_PRODUCT_ID),
        "is_resubscription" to product.searchBoolean("promotion.is_resubscription", false),
        "is_promo" to (product.get("promotion") != null)
    )

    override fun onPurchaseError(code: Int, error: String) {
        Analytics.onError(error)
        // The store's error code is passed on to the requester unchanged.
        purchaseListener.setError(error, code)
        analyticsData = null
    }

    override fun onPurchaseSuccess(purchases: List<Purchase>) {
        analyticsData?.let(Analytics::onPurchaseFinalize)
        analyticsData = null

        purchaseListener.setResponse(CacheResponse.OK)
    }

    override fun onPurchaseCancel() {
        analyticsData?.let(Analytics::onCancel)
        analyticsData = null
        // A cancel is reported to the requester as an error with code 499.
        purchaseListener.setError("Cancelled", 499)
    }

    companion object {
        private const val ARG_STORE_PRODUCT_ID = "store_product_id"
        private const val SUBSCRIPTION_ID = "subscription_id"
        private const val PROMOTION_SUBSCRIPTION_ID = "promotion.subscription_id"

        private const val ACTION_GET_PRODUCTS_DETAILS = "get_products_details"
        private const val ACTION_DO_IN_APP_PURCHASE = "do_in_app_purchase"
        /**
         * The action parameter uses the same key as the product field.
         */
        private const val ACTION_ARG_STORE_PRODUCT_ID = ARG_STORE_PRODUCT_ID
        private const val ACTION_VERIFY = "verify_purchases"
    }
}
