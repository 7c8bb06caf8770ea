/*
 * Wraps a subclass's load in an AdLoader whose callback forwards banner events to the caller only
 * while that loader is active.
 */
package com.adivery.sdk

import android.content.Context
import android.view.View
import org.json.JSONObject

abstract class BannerLoaderFactory : AdLoaderFactory<BannerCallback>() {
    override fun createLoader(context: Context, params: JSONObject, callback: BannerCallback): AdLoader {
        return AdLoader { adLoader ->
            load(context, params, object : BannerCallback() {
                override fun onAdLoaded(adView: View) {
                    // Events that arrive after the loader stops being active are dropped, so a
                    // stale load cannot deliver a view or clicks.
                    if (!adLoader.isActive) return
                    callback.onAdLoaded(adView)
                    adLoader.onSuccess()
                }

                override fun onAdShowFailed(reason: String) {
                    if (!adLoader.isActive) return
                    callback.onAdShowFailed(reason)
                }

                override fun onAdClicked() {
                    if (!adLoader.isActive) return
                    callback.onAdClicked()
                }

                override fun onAdLoadFailed(reason: String) {
                    if (!adLoader.isActive) return
                    // Load failures go to the loader rather than to callback, leaving reporting to
                    // the loader's failure handling.
                    adLoader.onFailure(reason)
                }

            })
        }
    }
}
