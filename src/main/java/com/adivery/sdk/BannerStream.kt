/*
 * Starts a banner stream for a placement on a network adapter. It wraps the callback in a load
 * tracker keyed by network id and replaces any stream already registered for that placement.
 */
package com.adivery.sdk

import android.content.Context
import android.view.View

internal class BannerStream(adivery: Adivery, val bannerSize: BannerSize, private val autoRefresh: Boolean) :
        AdProvider<BannerCallback, View>(adivery) {
    private val loadTracker = LoadTracker()

    override fun fetchAds(context: Context, placementId: String, adNetwork: AdRequest.NetworkConfig,
                      networkAdapter: NetworkAdapter, response: AdRequest.AdResponse,
                      callback: BannerCallback) {

        val trackedCallback = loadTracker.track(callback, adNetwork.networkId)

        // Removing first stops the old stream. Without it, createStream would return early because
        // the placement is still registered.
        networkAdapter.removePlacement(placementId)
        networkAdapter.createStream<BannerCallback, View>(context, placementId, "BANNER",
                adNetwork, response, trackedCallback,
                { networkAdapter.createBanner(bannerSize) }, EmptyContextConsumer,
                autoRefresh = autoRefresh)
    }

    /**
     * Banners need no action when the stream's context becomes ready.
     */
    private object EmptyContextConsumer : (Context?) -> Unit {
        override fun invoke(ctx: Context?) {}
    }
}
