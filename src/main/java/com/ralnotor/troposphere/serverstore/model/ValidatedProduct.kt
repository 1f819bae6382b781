/*
 * Wraps a product JSON object and lifts out its app_product_id and token while keeping the full
 * object. fromJson builds an instance from that JSON, and toJson returns the same object rather
 * than a copy.
 */
package com.ralnotor.troposphere.serverstore.model

import org.jsonmap.JSONObject

data class ValidatedProduct(
    val appProductId: String,
    val token: String,
    val originalJson: JSONObject
) {
    companion object {
        private const val ARG_APP_PRODUCT_ID = "app_product_id"
        private const val ARG_TOKEN = "token"

        fun fromJson(data: JSONObject): ValidatedProduct {
            return ValidatedProduct(
                appProductId = data.getString(ARG_APP_PRODUCT_ID),
                token = data.getString(ARG_TOKEN),
                originalJson = data
            )
        }
    }

    fun toJson(): JSONObject = originalJson
}
