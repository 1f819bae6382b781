/*
 * Receives purchase outcomes: purchase lists on success, user cancellation, or an error code with
 * its message.
 */
package com.ralnotor.troposphere.serverstore.billing

import com.android.billingclient.api.Purchase

interface StoreListener {
    fun onPurchaseSuccess(purchases: List<Purchase>)
    fun onPurchaseCancel()
    fun onPurchaseError(code: Int, error: String)
}
