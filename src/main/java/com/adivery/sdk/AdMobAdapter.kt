/*
 * Connects the Google Mobile Ads library as a network that serves native ads. The ad unit comes
 * from the network's params. fetchAd completes with null because no ad-server request is made.
 * createNative loads through the library's AdLoader and wraps each loaded NativeAd so that its
 * impression is recorded once and passed on to the callback.
 */
package com.adivery.sdk

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import com.google.android.gms.ads.AdListener as MobileAdsListener
import com.google.android.gms.ads.AdRequest as MobileAdsRequest

/** The Google Mobile Ads network: native ads of the ad_unit_id in its params. */
class AdMobAdapter : NetworkAdapter("ADMOB", "com.google.android.gms.ads.nativead.NativeAd") {
    /**
     * getString throws when the params have no ad_unit_id.
     */
    override fun getNetworkPlacement(placementId: String, network: AdRequest.NetworkConfig): String =
        network.params.getString("ad_unit_id")

    /** The ad server's answer already carries the params, as for AppLovin. */
    override fun fetchAd(
        context: Context, adivery: Adivery, placementId: String, placementType: String,
        responseCache: AdRequest.AdResponse?, chunkSize: Int
    ): CompletableFuture<AdRequest.AdResponse?> = CompletableFuture.supplyAsync { null }

    override fun createNative() = object : NativeAdLoader() {
        override fun load(context: Context, params: JSONObject, callback: AbstractAdCallback) {
            // A missing or empty id fails the load at once; the early return skips the library
            // call.
            val adUnitId = params.optString("ad_unit_id").ifEmpty { return callback.onAdLoadFailed("ad_unit_id is invalid.") }
            AdLoader.Builder(context, adUnitId)
                .forNativeAd { callback.onAdLoaded(AdMobNativeAd(it, callback)) }
                .withAdListener(object : MobileAdsListener() {
                    // The failure reason carries the library's error message.
                    override fun onAdFailedToLoad(error: LoadAdError) = callback.onAdLoadFailed("AdMob load failed: ${error.message}")
                })
                .build()
                .loadAd(MobileAdsRequest.Builder().build())
        }
    }

    /**
     * Test mode has no effect for this network.
     */
    override fun setTestMode(enabled: Boolean) {}

    override fun onStart() {
        Logger.log("AdMob initialize called")
    }

    private class AdMobNativeAd(nativeAd: NativeAd, private val callback: AbstractAdCallback) : BaseNativeAd(nativeAd) {
        /**
         * Guards the impression so recordImpression and onAdShown run only on the first call.
         */
        private var impressed = false

        override fun trackImpression() {
            if (impressed) return
            impressed = true
            nativeAd.recordImpression(Bundle())
            callback.onAdShown()
        }
    }
}
