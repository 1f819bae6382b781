package com.ralnotor.troposphere.serverstore.billing

import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Will make sure that billing client is ready and also will establish connection */
internal class ConnectedTask(
    private val billingClient: BillingClient,
    private val listener: StoreImpl,
    private val task: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    /**
     * After starting the connection it waits taskDelay rather than the setup callback, then runs
     * task whether or not the client is ready.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if (!billingClient.isReady) {
            billingClient.startConnection(listener)
            delay(StoreImpl.RetryPolicies.taskDelay)
        }
        task.invoke()
    }
}
