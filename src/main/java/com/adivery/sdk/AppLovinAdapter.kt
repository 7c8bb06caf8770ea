/*
 * Connects AppLovin MAX rewarded ads to the SDK's network adapter model. onStart creates and
 * starts the AppLovin SDK instance from the "sdk_key" param, and setTestMode and the rewarded
 * loader only use that instance once it exists. The loader shares the `rewarded` flag across its
 * listener callbacks: each load clears it, completion or a user reward sets it, and the close
 * reports it. fetchAd supplies no response of its own, so ads reach the app only through the
 * loader that createRewardedInterstitial returns.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

class AppLovinAdapter : NetworkAdapter("APPLOVIN", "com.applovin.sdk.AppLovinSdk") {

    lateinit var appLovinInstance: AppLovinSdk

    override fun getNetworkPlacement(
        placementId: String,
        network: AdRequest.NetworkConfig
    ): String {
        // getString throws JSONException if the network config has no "ad_unit_id".
        return network.params.getString("ad_unit_id")
    }

    override fun fetchAd(
        context: Context,
        adivery: Adivery,
        placementId: String,
        placementType: String,
        responseCache: AdRequest.AdResponse?,
        chunkSize: Int
    ): CompletableFuture<AdRequest.AdResponse?> {
        // Completes with null without making any request.
        return CompletableFuture.supplyAsync { null }
    }

    override fun createRewardedInterstitial(): InterstitialLoader = AppLovinRewardedLoader()

    override fun onStart() {
        Logger.log("Applovin initialize called")

        val appLovinSdkKey = params.optString("sdk_key", "")
        // With no key the instance stays uninitialized, and both setTestMode and the loader check
        // for that.
        if (appLovinSdkKey.isEmpty()) return

        appLovinInstance =
            AppLovinSdk.getInstance(appLovinSdkKey, AppLovinSdkSettings(application), application)
        appLovinInstance.mediationProvider = "max"
        AppLovinPrivacySettings.setHasUserConsent(testMode, application)

        // Initialization runs only after the mediation provider and consent have been set on the
        // instance.
        appLovinInstance.initializeSdk()
    }

    override fun setTestMode(testMode: Boolean) {
        // Before onStart has created the instance, or when it had no key, this override does
        // nothing.
        if (::appLovinInstance.isInitialized) {
            appLovinInstance.settings.setVerboseLogging(testMode)
        }
    }

    inner class AppLovinRewardedLoader : InterstitialLoader() {

        override fun load(
            context: Context,
            params: JSONObject,
            callback: AdCallback
        ) {
            // Reset on each load so a reward from an earlier ad is not reported when this one
            // closes.
            rewarded = false

            val adUnitId = params.optString("ad_unit_id") ?: return

            // For a context that is not an Activity, the method returns without loading and
            // without calling the callback.
            if (context is Activity) {
                // Without an sdk_key the SDK was never made, and the load fails.
                if (!::appLovinInstance.isInitialized) return callback.onAdLoadFailed("AppLovin is not initialized")
                // The ad is tied to this Activity and to the adapter's SDK instance.
                val rewardedAd = MaxRewardedAd.getInstance(adUnitId, appLovinInstance, context)
                rewardedAd.setListener(object : MaxRewardedAdListener {
                    override fun onAdLoaded(ad: MaxAd?) {
                        callback.onAdLoaded(object : LoadedAd() {
                            override fun show() {
                                // If the ad is not ready, show does nothing and reports no
                                // failure.
                                if (rewardedAd.isReady) {
                                    rewardedAd.showAd()
                                }
                            }
                        })
                    }

                    override fun onAdDisplayed(ad: MaxAd?) {
                        callback.onAdShown()
                    }

                    override fun onRewardedVideoStarted(ad: MaxAd?) {
                        // Nothing to do here
                    }

                    override fun onAdClicked(ad: MaxAd?) {
                        callback.onAdClicked()
                    }

                    override fun onAdHidden(ad: MaxAd?) {
                        // The close, with the reward flag, goes to the callback; the stream learns the ad ended.
                        callback.onAdClosed(rewarded)
                        // The placement is looked up by ad unit id. If nothing matches, the stream
                        // is not notified.
                        findPlacement(adUnitId)?.stream?.onHidden()
                    }

                    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                        // A show failure goes only to the callback. Unlike onAdHidden, it does not
                        // notify the stream.
                        callback.onAdShowFailed("AppLovin show failed: ${error?.message}")
                    }

                    override fun onRewardedVideoCompleted(ad: MaxAd?) {
                        // Completion sets the reward flag that the close reports, and tracks
                        // complete on the placement's network events.
                        rewarded = true
                        findPlacement(adUnitId)?.network?.events?.track("complete")
                    }

                    override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
                        // A reward sets rewarded without notifying callback.
                        rewarded = true
                    }

                    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                        // When error is null, the message reads "null".
                        callback.onAdLoadFailed("AppLovin load failed: ${error?.message}")
                    }
                })

                // The listener is set before loadAd, so it receives the load result.
                rewardedAd.loadAd()
            }
        }
    }

}
