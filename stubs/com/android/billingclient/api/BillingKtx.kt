/*
 * Stands in for Google Play Billing's Kotlin extensions (com.android.billingclient:billing-ktx): suspend queries
 * of the stand-in BillingClient, answered from its purchases (none unless a test adds one).
 */
package com.android.billingclient.api

import com.android.billingclient.api.BillingClient.BillingResponseCode

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class PurchaseHistoryResult(
    val billingResult: BillingResult,
    val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?
)

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) =
    PurchasesResult(BillingResult(BillingResponseCode.OK), BillingClient.purchases.toList())

suspend fun BillingClient.queryPurchaseHistory(params: QueryPurchaseHistoryParams) =
    PurchaseHistoryResult(
        BillingResult(BillingResponseCode.OK),
        BillingClient.purchases.map { PurchaseHistoryRecord(it.products, it.purchaseToken) }
    )

/** Nothing is on sale here. */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) =
    ProductDetailsResult(BillingResult(BillingResponseCode.OK), emptyList())

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    BillingClient.purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
    return BillingResult(BillingResponseCode.OK)
}
