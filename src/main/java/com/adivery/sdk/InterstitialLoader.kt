/*
 * Wraps each load in an AdLoader task and hands the subclass's load a GuardedAdCallback tied to
 * that task. Events reach the caller's callback only while the task is active. A successful load
 * also tells the task it succeeded.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class InterstitialLoader: AdLoaderFactory<AdCallback>() {
        /**
         * Defaults to false, and nothing in this class reads it.
         */
        var rewarded: Boolean = false

        override fun createLoader(ctx: Context, params: JSONObject, callback: AdCallback) = AdLoader {
            // Here it is the AdLoader being created, so the guard checks the same task that runs
            // this load.
            load(ctx, params, GuardedAdCallback(it, callback))
        }

        // Forwards events only while the loader task is active; load failures are reported to the task.
        class GuardedAdCallback(private val adLoader: AdLoader, private val callback: AdCallback) : AdCallback() {

            override fun onAdClosed(rewarded: Boolean) {
                if (adLoader.isActive) return callback.onAdClosed(rewarded)
            }

            override fun onAdClicked() {
                if (adLoader.isActive) callback.onAdClicked()
            }

            override fun onAdLoadFailed(reason: String) {
                if (adLoader.isActive) adLoader.onFailure(reason)
            }

            override fun onAdLoaded(ad: LoadedAd) {
                if (adLoader.isActive) {
                    // The caller receives the ad before the task is marked successful.
                    callback.onAdLoaded(ad)
                    adLoader.onSuccess()
                }
            }

            override fun onAdShowFailed(reason: String) {
                if (adLoader.isActive) callback.onAdShowFailed(reason)
            }

            override fun onAdShown() {
                if (adLoader.isActive) callback.onAdShown()
            }
        }
    }
