/*
 * Pairs a JSON array of details with arguments for a purchase.
 */
package com.ralnotor.troposphere.serverstore.model

import org.jsonmap.JSONArray

data class AppProductDetails(
    val details: JSONArray,
    val purchaseArgs: Map<String, Any?>
)
