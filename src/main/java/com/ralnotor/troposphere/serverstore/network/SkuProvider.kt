package com.ralnotor.troposphere.serverstore.network

import com.ralnotor.troposphere.serverstore.billing.HistoryPurchase
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * Interface for fetching available SKUs (Stock Keeping Units) from a server.
 * Provides a contract for retrieving SKU data based on purchase history and additional parameters.
 */
interface SkuProvider {
    /**
     * Fetches available SKUs from the server.
     *
     * @param historyPurchases Optional list of previous purchases sent with the request.
     * @param params Additional parameters for the SKU request.
     * @param onSuccess Callback invoked with list of available SKUs if successful.
     * @param onError Callback invoked with error message if the request fails.
     */
    fun getAvailableSku(
        historyPurchases: List<HistoryPurchase>?,
        params: org.jsonmap.JSONObject,
        onSuccess: (org.jsonmap.JSONArray) -> Unit,
        onError: (String) -> Unit
    )
}
