/*
 * Persists validated products as one JSON array string under a single SharedPreferences key.
 * saveProducts rewrites the whole array and can stamp a subscription state taken from matching
 * purchases. readProducts parses the array back into ValidatedProduct objects. getProducts wraps
 * those objects for callers, and filterProducts prunes them by token and saves the rest.
 */
package com.ralnotor.troposphere.serverstore.cache

import android.content.SharedPreferences
import com.android.billingclient.api.Purchase
import com.ralnotor.troposphere.serverstore.model.ValidatedProduct
import com.ralnotor.troposphere.utils.Utils
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * Implementation of ProductsCache using SharedPreferences.
 */
class SharedPreferencesProductsCache(private val sharedPreferences: SharedPreferences) : ProductsCache {

    companion object {
        const val PRODUCTS_KEY = "products"
    }

    /**
     * Saves products to SharedPreferences.
     */
    override fun saveProducts(products: List<ValidatedProduct>, purchases: List<Purchase>?) {
        val productList = products.map {
            val data = it.toJson()

            // The first purchase whose product ids include this product's subscription_id is used.
            // data is the product's own originalJson, so writing the state below also changes that
            // object.
            val purchase = purchases?.firstOrNull { p ->
                p.products.any { id -> id == data["subscription_id"] }
            }

            if (purchase != null) {
                val active = data.optBoolean("is_active")
                // If is_active is true, an auto-renewing purchase gives active and any other
                // purchase gives cancelled; every other case gives inactive.
                val state = if (active) {
                    if (purchase.isAutoRenewing) "active" else "cancelled"
                } else
                {
                    "inactive"
                }

                data["subscription_state"] = state
            }

            data
        }

        val array = JSONArray(productList)

        // Save fresh data to cache
        val editor = sharedPreferences.edit()
        // The entire stored array is replaced; apply() writes to disk asynchronously.
        editor.putString(PRODUCTS_KEY, array.toString())
        editor.apply()
    }

    /**
     * Retrieves products from SharedPreferences.
     */
    override fun getProducts(): List<JSONObject> {
        return readProducts().map {
            Utils.json("app_product", it.appProductId,
                "product", it.originalJson)
        }
    }

    /**
     * Filters products from SharedPreferences.
     */
    override fun filterProducts(tokens: List<String>): Boolean {
        val currentProducts = readProducts()
        val filtered = currentProducts.filter { product ->
            tokens.contains(product.token)
        }
        // Saving without purchases keeps whatever subscription_state each remaining product's
        // stored JSON already had. An empty tokens list removes every product.
        saveProducts(filtered)

        // Return true if any product was removed
        return currentProducts.size != filtered.size
    }

    /**
     * Reads products from SharedPreferences.
     */
    private fun readProducts(): List<ValidatedProduct> {
        // If the key is absent, the default empty array produces an empty list.
        val json = sharedPreferences.getString(PRODUCTS_KEY, "[]")
        val array = JSONArray(json)
        return array.toJSONList()
            .map { it -> ValidatedProduct.fromJson(it) }
    }
}
