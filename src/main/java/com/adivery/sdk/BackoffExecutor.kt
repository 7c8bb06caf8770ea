package com.adivery.sdk

import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * There is a single worker thread, so one sleeping task delays every task queued behind it.
 */
internal class BackoffExecutor : ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, AdRequestScheduler.executorQueue) {

    // Each task waits 2^failRate seconds before running, or not at all when failRate is zero.
    override fun execute(runnable: Runnable?) {
        if (runnable == null)
            return
        var waitTime = 0L
        val lock = AdRequestScheduler.lock
        synchronized(lock) {
            // The delay is fixed when the task is submitted, not when it runs. For example,
            // failRate 3 gives 8000 ms.
            waitTime =
                if (AdRequestScheduler.failRate > 0) 2.0.pow(
                    AdRequestScheduler.failRate.toDouble()
                ).toLong() * 1000 else 0
        }
        super.execute {
            if (waitTime > 0)
                try {
                    Thread.sleep(waitTime)
                } catch (e: InterruptedException) {
                }
            runnable.run()
        }
    }


}
