/*
 * Declares the billing operations the store layer uses: closing the connection, fetching product
 * details, starting a subscription purchase that may replace an old one, and reading current and
 * past purchases through callbacks.
 */
package com.ralnotor.troposphere.serverstore.billing

import com.android.billingclient.api.Purchase
import com.ralnotor.troposphere.serverstore.model.AppProductDetails
import org.jsonmap.JSONArray

/** Serves as intermediary to the Google Play Store. */
interface Store {
    fun close()
    fun getProductDetails(products: JSONArray, callback: (response: AppProductDetails?) -> Unit)
    fun buySubscription(
        details: Any,
        replacedSku: String?,
        replacedToken: String?
    )

    fun getPurchases(callback: (purchases: List<Purchase>) -> Unit)
    fun getLastSubscriptions(callback: (purchases: List<HistoryPurchase>?) -> Unit)
}
