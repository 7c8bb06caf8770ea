/*
 * Runs ad requests on a shared executor and counts consecutive request failures in failRate. Each
 * requestAdAsync call first runs an InstallationRequest, then an AdRequest on the same executor. A
 * success resets failRate to 0. A failure raises it, capped at 8, before the exception is rethrown
 * into the returned future.
 */
package com.adivery.sdk

import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.min

internal object AdRequestScheduler {
    internal var failRate = 0
    internal val executorQueue = LinkedBlockingQueue<Runnable>()
    internal val executor = BackoffExecutor()
    internal val lock = ReentrantLock()

    internal fun okResponseReceived() {
        synchronized(lock) { failRate = 0 }
    }

    internal fun updateFailRate() {
        // The cap stops growth: from 7 a failure gives 8, and from 8 it stays at 8.
        synchronized(lock) { failRate = min(8, failRate + 1) }
    }

    internal fun installationFuture(context: Context, appId: String, adivery: Adivery): CompletableFuture<Void> {
        return CompletableFuture.runAsync({ InstallationRequest(context, appId).execute() }, executor)
    }

    /**
     * Requests ads for the placement once the installation request has completed.
     */
    internal fun requestAdAsync(context: Context, adivery: Adivery, placementId: String, placementType: String, chunkSize: Int): CompletableFuture<AdRequest.AdResponse> {
        val appId = adivery.appId
        // A missing appId is passed as an empty string, and the install step runs again on every
        // call before the ad request.
        return installationFuture(context, appId ?: "", adivery)
                .thenApplyAsync({
                    val response: AdRequest.AdResponse
                    try {
                        response = AdRequest(
                                context,
                                placementType,
                                placementId,
                                adivery.userId,
                                chunkSize
                        ).execute()
                        okResponseReceived()
                    } catch (e: Exception) {
                        updateFailRate()
                        // Rethrowing completes the returned future exceptionally, so callers see
                        // the failure only after it has been counted.
                        throw e
                    }
                    response
                }, executor)
    }
}
