/*
 * Runs one placement's race in stages. fetchResponse asks the request scheduler for an ad response
 * and stores it on the provider. fetchNetworks then resolves each listed network to an adapter
 * known to Adivery, starts that adapter's fetch, and hands the collected adapters to
 * onFetchSuccess. hasAd and showAd scan those adapters in list order for a placement stream
 * holding an ad. Failures reported by the base loader go straight to the callback.
 */
package com.adivery.sdk

import android.content.Context
import java.util.concurrent.CompletableFuture

class AdRaceFetch<T : BaseAdCallback, S>(private val context: Context,
                                      private val adRace: AdProvider<T, S>,
                                      private val placementId: String,
                                      private val placementType: String,
                                      private val count: Int,
                                      private val callback: T,
                                      prefetch: Boolean) : RaceLoader<ArrayList<NetworkAdapter>, Context>(prefetch) {

    override fun fetchResponse(): CompletableFuture<Void> {
        // fetchNetworks reads the stored response, so it only sees networks once this future has
        // completed.
        return AdRequestScheduler.requestAdAsync(context, adRace.adivery, placementId, placementType, count).thenAcceptAsync { response ->
            Logger.d(response?.events.toString())
            adRace.response = response
        }
    }

    override fun hasAd(): Boolean {
        // adapters may still be null before any fetch has succeeded; orEmpty then makes this
        // return false.
        for (adapter in adapters.orEmpty()) {
            if (adapter.findPlacement(placementId)?.stream?.hasAd() == true) {
                return true
            }
        }
        return false
    }

    /**
     * Shows from the first adapter, in list order, that has an ad ready for this placement. Does
     * nothing if none has one. Every network's stream got the race's ads, so none keeps the shown one.
     */
    override fun showAd(context: Context?) {
        for (adapter in adapters.orEmpty()) {
            val stream = adapter.findPlacement(placementId)?.stream
            if (stream?.hasAd() == true) {
                val ad = stream.ad
                adapter.findPlacement(placementId)?.stream?.showAd(context)
                // Compares by identity, clearing the shown ad from every stream that holds that
                // same object, including the one just shown.
                for (other in adapters.orEmpty()) other.findPlacement(placementId)?.stream?.takeIf { it.ad === ad }?.ad = null
                return
            }
        }
    }


    override fun fetchNetworks(): CompletableFuture<Void> {
        return CompletableFuture.supplyAsync {
            val adapters = ArrayList<NetworkAdapter>()
            // A null or empty network list fails the load right away and skips onFetchSuccess.
            if (adRace.response?.networks == null || adRace.response?.networks?.size == 0) {
                callback.onAdLoadFailed("No Ad found to show")
                return@supplyAsync null
            }
            adRace.response?.networks?.forEach { network ->
                if (network == null) return@forEach
                // Networks without a registered adapter are skipped, so the list can be shorter
                // than the response's.
                val adapter = adRace.adivery.getNetwork(network.networkId)
                if (adapter == null) return@forEach
                adapters.add(adapter)
                adRace.fetchAds(context, placementId, network, adapter, adRace.response!!, adRace.callback)
            }
            // When every network was skipped, no ad can come, and that is reported.
            if (adapters.isEmpty()) callback.onAdLoadFailed("No Ad found to show")
            onFetchSuccess(adapters)
            null
        }
    }

    override fun onFailure(reason: String) {
        callback.onAdLoadFailed(reason)
    }
}
