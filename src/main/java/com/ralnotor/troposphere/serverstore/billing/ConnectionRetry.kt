/*
 * Runs a block after an exponential backoff delay, using the retry counter shared through
 * StoreImpl.RetryPolicies.
 */
package com.ralnotor.troposphere.serverstore.billing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.math.pow

/** Allows certain number of retries. */
internal class ConnectionRetry(
    private val block: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val retry = StoreImpl.RetryPolicies.retryCounter
        val retryCount = retry.getAndIncrement()
        if (retryCount < StoreImpl.RetryPolicies.maxRetry) {
            val baseMultiplier = 2f
            // With the counter starting at 1 and a 500 ms base, the waits are 1000, 2000, 4000 and
            // 8000 ms; at count 5 the block is skipped.
            val nextDelay = StoreImpl.RetryPolicies.baseDelayMillis * baseMultiplier.pow(retryCount)
            delay(nextDelay.toLong())
            block()
        }
    }
}
