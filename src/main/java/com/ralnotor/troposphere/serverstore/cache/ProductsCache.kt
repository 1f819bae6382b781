package com.ralnotor.troposphere.serverstore.cache

import com.android.billingclient.api.Purchase
import com.ralnotor.troposphere.serverstore.model.ValidatedProduct
import org.jsonmap.JSONObject

/**
 * Interface for caching products.
 * Defines the contract for saving, retrieving, and filtering products.
 */
interface ProductsCache {
    /**
     * Saves a list of products to the cache.
     * @param products The list of products to save.
     * @param purchases Optional list of purchases used to set the subscription state of the products.
     */
    fun saveProducts(products: List<ValidatedProduct>, purchases: List<Purchase>? = null)

    /**
     * Retrieves the list of products from the cache.
     * @return A list of products as JSONObjects if the products are present in the cache, otherwise an empty list.
     */
    fun getProducts(): List<JSONObject>

    /**
     * Filters the products in the cache based on the provided list of tokens.
     * @param tokens The list of tokens to filter the products by.
     * @return True if any product was removed during the filtering process, false otherwise.
     */
    fun filterProducts(tokens: List<String>): Boolean
}
