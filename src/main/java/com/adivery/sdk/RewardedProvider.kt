/*
 * Hands a rewarded placement to a network adapter's stream and passes it two actions. The first
 * links the callback's completion to a "complete" event on the response and creates the adapter's
 * rewarded loader. The second runs when the ad is ready: it checks the impression cap, shows the
 * ad, then clears the stream's ad.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context

class RewardedProvider(adivery: Adivery) : AdProvider<RewardedCallbackWrapper, Context>(adivery) {

    override fun fetchAds(
        context: Context,
        placementId: String,
        adNetwork: AdRequest.NetworkConfig,
        networkAdapter: NetworkAdapter,
        response: AdRequest.AdResponse,
        callback: RewardedCallbackWrapper
    ) {
        networkAdapter.createStream<AdCallback, Context>(context, placementId, "REWARDED", adNetwork, response, callback, {
            callback.setCompleteCallback {
                response.events.track("complete")
            }
            networkAdapter.createRewardedInterstitial()
        }, {
            // on ad ready to show
            val ad = networkAdapter.findPlacement(placementId)?.stream?.ad
            // A missing cap manager or a null result counts as allowed; only an explicit false
            // blocks the show.
            if (adivery.impressionCapManager?.canShow(placementId) != false) {
                // An ActivityAd gets the Activity when one is available; otherwise show() is used,
                // and a null ad is skipped without any callback.
                if (context is Activity && ad is ActivityAd) {
                    ad.onActivity(context)
                } else {
                    ad?.show()
                }
            } else {
                callback.onAdShowFailed("Impression cap exceeded")
            }

            // clear ad in memory after its show
            networkAdapter.findPlacement(placementId)?.stream?.ad = null
        })
    }
}
