package com.ralnotor.troposphere.serverstore.network

import com.android.billingclient.api.Purchase
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.serverstore.model.ValidatedProduct

/**
 * Interface for validating in-app purchases with a remote server.
 * Provides a contract for handling purchase validation and processing the results.
 */
interface PurchaseValidator {
    /**
     * Validates a list of purchases with the server.
     *
     * @param purchases The list of purchases to validate.
     * @param offerCode Optional offer code associated with the purchase.
     * @param onValidationComplete Callback invoked with validated products if successful.
     * @param onValidationError Callback invoked with error response if validation fails.
     */
    fun validatePurchase(
        purchases: List<Purchase>,
        offerCode: String?,
        onValidationComplete: (List<ValidatedProduct>) -> Unit,
        onValidationError: (CacheResponse) -> Unit = { }
    )
}
