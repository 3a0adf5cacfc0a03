/*
 * Runs callbacks on a scheduled executor after a delay that starts at one second and doubles
 * before each run, and calls a give-up callback once the delay has reached 32 seconds.
 */
package com.beltatia.platform.services.purchases.google

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class RetryHandler(private val scheduledExecutor: ScheduledExecutorService) {
    /**
     * A single value shared by every retry chain on this handler; resetWaitTime puts it back to 1.
     */
    @Volatile
    var currentWaitTime: Long = DEFAULT_WAIT_TIME_IN_SECONDS

    fun resetWaitTime() {
        currentWaitTime = DEFAULT_WAIT_TIME_IN_SECONDS
    }

    fun retry(onRetry: () -> Unit) {
        retry(onRetry, onReachedMaxRetries = {})
    }

    fun retry(onRetry: () -> Unit, onReachedMaxRetries: () -> Unit) {
        scheduledExecutor.schedule(
            {
                // Tasks scheduled at 1, 2, 4, 8 and 16 seconds double the delay and run onRetry.
                // The task scheduled at 32 seconds gives up instead, so a chain starting from 1
                // retries five times.
                if (currentWaitTime < MAX_WAIT_TIME_IN_SECONDS) {
                    currentWaitTime *= 2
                    onRetry()
                } else {
                    onReachedMaxRetries()
                }
            },
            currentWaitTime,
            TimeUnit.SECONDS,
        )
    }

    private companion object {
        const val DEFAULT_WAIT_TIME_IN_SECONDS = 1L
        const val MAX_WAIT_TIME_IN_SECONDS = 32L
    }
}
