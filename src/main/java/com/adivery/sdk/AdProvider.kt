/*
 * Holds one placement's ad race. startRace builds an AdRaceFetch over this provider and loads it.
 * The fetch stores the server response here and calls the subclass's fetchAds once for each usable
 * network. showAd then plays whatever ad the race reports ready. The callback must be set by
 * startRace before anything else reads it.
 */
package com.adivery.sdk

import android.content.Context

abstract class AdProvider<T : BaseAdCallback, S>(val adivery: Adivery) {
    var response: AdRequest.AdResponse? = null
    lateinit var callback: T
    val adapters = arrayListOf<NetworkAdapter>()
    lateinit var raceLoader: RaceLoader<ArrayList<NetworkAdapter>, Context>

    abstract fun fetchAds(context: Context, placementId: String, networkConfig: AdRequest.NetworkConfig, adapter: NetworkAdapter, adResponse: AdRequest.AdResponse, callback: T)

    /**
     * Throws if called before startRace, because raceLoader is lateinit.
     */
    fun isAdAvailable(): Boolean {
        return raceLoader.hasAd()
    }

    fun startRace(context: Context, placementId: String, placementType: String, callback: T, count: Int = 1, autoRefresh: Boolean = true) {
        this.callback = callback
        // autoRefresh is passed on as the loader's prefetch flag.
        this.raceLoader = AdRaceFetch(context, this, placementId, placementType, count, callback, autoRefresh)
        raceLoader.load()
    }

    open fun showAd(context: Context?) {
        if (raceLoader.hasAd()) {
            raceLoader.showAd(context)
        } else {
            callback.onAdLoadFailed("No Ad Available at the moment")
        }
    }
}
