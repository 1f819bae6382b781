/*
 * Holds one product id from purchase history and that purchase's token.
 */
package com.ralnotor.troposphere.serverstore.billing

data class HistoryPurchase(val sku: String, val token: String)
