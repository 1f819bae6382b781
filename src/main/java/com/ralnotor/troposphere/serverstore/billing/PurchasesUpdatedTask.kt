package com.ralnotor.troposphere.serverstore.billing

import com.android.billingclient.api.Purchase

/** Runs the purchase update task of [impl] for the given purchases. */
internal class PurchasesUpdatedTask(
    private val purchases: List<Purchase>?,
    private val impl: StoreImpl
) : suspend () -> Unit {
    override suspend fun invoke() {
        StoreImpl.onPurchasesUpdatedTask(purchases, impl)
    }
}
