/*
 * Plugs the Vungle SDK into the NetworkAdapter framework for rewarded interstitials. onStart
 * initializes the SDK with the app_id from the adapter params. createRewardedInterstitial returns
 * a VungleLoadAction, which loads an ad by placement_id and, on success, gives the caller a
 * VungleShowAction that plays it. Play events flow back through VunglePlayCallback to the
 * AdCallback. A rewarded flag kept on the load action decides whether completion is tracked when
 * the ad ends.
 */
package com.adivery.sdk

import android.content.Context
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException
import java.util.concurrent.CompletableFuture
import org.json.JSONException
import org.json.JSONObject

/**
 * Ads are served through createRewardedInterstitial; fetchAd always completes with a null
 * response.
 */
class VungleAdapter : NetworkAdapter("VUNGLE", "com.vungle.warren.Vungle") {

    override fun getNetworkPlacement(placementId: String, network: AdRequest.NetworkConfig): String {
        // getString throws a JSONException when the network params have no placement_id.
        return network.params.getString("placement_id")
    }

    override fun fetchAd(context: Context, adivery: Adivery, placementId: String, placementType: String, responseCache: AdRequest.AdResponse?, chunkSize: Int): CompletableFuture<AdRequest.AdResponse?> {
        return CompletableFuture.supplyAsync { createNullAd() }
    }

    private fun createNullAd(): AdRequest.AdResponse? {
        return null
    }

    override fun createRewardedInterstitial(): InterstitialLoader {
        return VungleLoadAction()
    }

    /**
     * Empty: test mode is read from the testMode property when onStart runs.
     */
    override fun setTestMode(enabled: Boolean) {

    }

    override fun onStart() {
        Logger.debug("vungle initialize called")
        // optString returns an empty string when app_id is missing, and then the SDK is never
        // initialized.
        val appId = this.params.optString("app_id")
        if (appId.isNotEmpty()) {
            Vungle.init(appId, this.application, VungleInitCallback())
            if (testMode) {
                // In test mode the consent status is set to opted out, with consent message
                // version 1.0.0.
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0")
                Vungle.getConsentStatus()
                Vungle.getConsentMessageVersion()
            }
        }
    }
    /**
     * Only logs the outcome. Loads do not wait for initialization to finish.
     */
    class VungleInitCallback : InitCallback {
        override fun onSuccess() {
            Logger.debug("vungle initialized")
        }

        override fun onError(exception: VungleException) {
            Logger.debug("vungle init failed", exception)
        }

        override fun onAutoCacheAdAvailable(placementId: String) {

        }

    }
    /**
     * Inner so it can pass the enclosing adapter along. Its rewarded flag is shared with every
     * callback created from it.
     */
    inner class VungleLoadAction : InterstitialLoader() {

        override fun load(context: Context, params: JSONObject, callback: AdCallback) {
            val placementId: String
            try {
                placementId = params.getString("placement_id")
            } catch (e: JSONException) {
                // A missing placement_id fails the load at once, without calling Vungle.
                callback.onAdLoadFailed("placement_id is invalid.")
                return
            }


            Vungle.loadAd(placementId, VungleLoadCallback(callback, this, this@VungleAdapter,placementId))
        }
    }

    /**
     * Carries the load action, adapter and placement id forward so the play stage can set the
     * reward flag and find the placement.
     */
    class VungleLoadCallback(private val callback: AdCallback, private val action: VungleLoadAction, private val adapter: VungleAdapter, private val placementId: String ) : LoadAdCallback {
        override fun onAdLoad(id: String) {
            callback.onAdLoaded(VungleShowAction(id, callback, action, adapter, placementId))
        }

        override fun onError(id: String, vungleException: VungleException) {
            // Falls back to a fixed message when the exception has none.
            callback.onAdLoadFailed(vungleException.message ?: "Vungle load failed")
        }
    }

    class VungleShowAction(private val id: String, private val callback: AdCallback, private val action: VungleLoadAction, private val adapter: VungleAdapter, private val placementId: String) : LoadedAd() {
        override fun play() {
            // Reports a show failure instead of calling playAd when the ad is no longer playable.
            if(!Vungle.canPlayAd(id)){
                callback.onAdShowFailed("Vungle: ad is not ready")
                return
            }
            Vungle.playAd(id, null, VunglePlayCallback(callback, action, adapter, placementId))
        }
    }

    class VunglePlayCallback(private val callback: AdCallback, private val action: VungleAdapter.VungleLoadAction, private val adapter: VungleAdapter, private val placementId: String): PlayAdCallback {
        override fun onAdRewarded(id: String) {
            // Set on the shared load action, so the value is still there when onAdEnd runs.
            action.rewarded = true
        }

        override fun onAdStart(id: String) {

        }

        /**
         * Empty: closing is handled by the single-argument onAdEnd.
         */
        override fun onAdEnd(id: String, completed: Boolean, clicked: Boolean) {

        }

        /**
         * Reports the close together with the reward flag.
         */
        override fun onAdEnd(id: String) {
            callback.onAdClosed(action.rewarded)
            // Report completion only when the user earned the reward
            if(action.rewarded){
                val placement = adapter.findPlacement(placementId)
                // With no matching placement, nothing is tracked.
                if(placement != null){
                    placement.network.events.track("complete")
                    placement.stream.onHidden()
                }
            }
        }

        override fun onAdClick(id: String) {
            callback.onAdClicked()
        }

        override fun onAdLeftApplication(id: String) {

        }

        override fun onAdViewed(id: String) {
            // The viewed event is what counts as the ad being shown.
            callback.onAdShown()
        }

        override fun onError(id: String, vungleException: VungleException) {
            // Falls back to a fixed message when the exception has none.
            callback.onAdShowFailed(vungleException.message ?: "Vungle show error")
        }
    }
}
