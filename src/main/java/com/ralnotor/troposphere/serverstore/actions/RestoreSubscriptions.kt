/*
 * Rebuilds subscription state from the products cache kept in preferences. Each cached entry that
 * has both an "app_product" string and a "product" object updates that subscription, and every
 * product in mod.products that no entry covered is then marked inactive.
 */
package com.ralnotor.troposphere.serverstore.actions

import com.ralnotor.troposphere.core.Controller
import com.ralnotor.troposphere.serverstore.Mod
import com.ralnotor.troposphere.serverstore.ServerStoreController
import com.ralnotor.troposphere.serverstore.cache.SharedPreferencesProductsCache
import com.ralnotor.troposphere.utils.json
import com.ralnotor.troposphere.utils.logging.TropoLogger
import org.jsonmap.JSONObject

fun ServerStoreController.restoreSubscriptions() {
    val cache = SharedPreferencesProductsCache(prefs())

    val cachedProductList = cache.getProducts()
    val inactiveList = mod.products.toMutableList()
    TropoLogger.d(tag, "products: ${mod.products}")

    for (product in cachedProductList) {
        // Entries missing either key are skipped, so their product stays in the inactive list.
        val sku = product.optString("app_product", null) ?: continue
        val productJson = product.optJSONObject("product") ?: continue

        productManager.updateSubscription(this, sku, productJson)

        inactiveList.remove(sku)
    }
    TropoLogger.d(tag, "cached products: $cachedProductList")
    TropoLogger.d(tag, "inactive products: $inactiveList")

    for (productSku in inactiveList) {
        productManager.updateSubscription(this, productSku, json(
            "is_active" to false,
            "subscription_state" to "inactive"
        ))
    }
}
