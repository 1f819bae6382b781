/*
 * Turns store events into notifications posted through NotificationCenter, so other code can
 * listen without depending on the store. Each method copies a few fields from the incoming JSON
 * into a new payload under a fixed "serverstore." name.
 */
package com.ralnotor.troposphere.serverstore.analytics

import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.utils.json
import com.ralnotor.troposphere.utils.NotificationCenter
import org.jsonmap.JSONObject

object Analytics {
    fun onViewProduct(data: JSONObject) {
        // is_promo is true whenever any promotion value is present; is_resubscribe reads the
        // nested path and defaults to false.
        NotificationCenter.postNotification("serverstore.product.view", json(
            "store_product_id" to data.get("store_product_id"),
            "is_resubscribe" to data.searchBoolean("promotion.is_resubscription", false),
            "is_promo" to (data.get("promotion") != null)
        ))
    }

    fun onPurchaseStart(data: JSONObject) {
        NotificationCenter.postNotification(
            "serverstore.purchase.start",
            json(
                "store_product_id" to data.get("store_product_id"),
                "price" to data.get("price")
            )
        )
    }

    fun onPurchaseFinalize(data: JSONObject) {
        NotificationCenter.postNotification(
            "serverstore.purchase.finalize",
            json(
                "store_product_id" to data.get("store_product_id"),
                "price" to data.get("price")
            )
        )
    }

    fun onCancel(data: JSONObject) {
        NotificationCenter.postNotification(
            "serverstore.purchase.cancel",
            json(
                "store_product_id" to data.get("store_product_id"),
                "price" to data.get("price")
            )
        )
    }

    fun onError(response: CacheResponse, errorString: String) {
        // Prefers the server message at detail.msg in the response resources and falls back to
        // errorString when the resources or that path give null.
        onError(response.jsonResources?.searchString("detail.msg") ?: errorString)
    }

    fun onError(error: String) {
        NotificationCenter.postNotification("serverstore.error",
            "error", error)
    }
}
