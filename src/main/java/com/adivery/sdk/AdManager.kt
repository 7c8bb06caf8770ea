/*
 * Keeps, per placement id, the provider that last started loading an interstitial or rewarded ad,
 * and fans each ad event out to two audiences. One is the global listener set and the other is the
 * single listener registered for that placement. Loading builds a provider, starts its race with a
 * callback whose every event calls the broadcast step first and the per-placement notify step
 * second, then stores the provider. Readiness checks ask the stored provider. Banner and native
 * loads are handed straight to their own race objects and are never stored, so readiness checks
 * report false for their placements.
 */
package com.adivery.sdk

import android.content.Context
import android.view.View

/**
 * Holds the listener collections shared by every callback it creates, so listeners added after a
 * load still receive that load's later events.
 */
class AdManager(
    private val impressionCapManager: ImpressionCapManager,
    private val adivery: Adivery
) {

    /**
     * Placement id to the provider from the most recent interstitial or rewarded load; a new load
     * for the same id replaces the entry.
     */
    private val loadedAds = hashMapOf<String, AdProvider<out BaseAdCallback, out Context>>()
    private val listeners = hashSetOf<ListenerWrapper>()
    /**
     * At most one listener per placement id; setting another replaces the previous one.
     */
    private val placementListeners = hashMapOf<String, ListenerWrapper>()

    init {
        Logger.log("new ad manager instance")
    }

    fun dismissAd(placementId: String) {
        loadedAds[placementId]?.run {
            if (isAdAvailable()) {
                showAd(null)
            }
        }

    }

    /**
     * Loads only when no provider is stored for this placement yet; once an entry exists this does
     * nothing, and only a direct load call replaces it.
     */
    fun preloadInterstitial(context: Context, placementId: String) {
        if (loadedAds[placementId] == null) {
            loadInterstitial(context, placementId)
        }
    }

    fun preloadRewarded(context: Context, placementId: String) {
        if (loadedAds[placementId] == null) {
            loadRewarded(context, placementId)
        }
    }

    fun addListener(listener: AdListener): Boolean {
        return listeners.add(ListenerWrapper(listener, this))
    }

    /**
     * Matches by the wrapped listener rather than by wrapper, and returns false when no wrapper
     * holds it.
     */
    fun removeListener(listener: AdListener): Boolean {
        return listeners.firstOrNull { it.listener == listener }
            ?.let { listeners.remove(it) } ?: false

    }

    /**
     * Runs a race for an interstitial under the given placement. Each event reaches the global
     * listeners first, then the placement listener.
     */
    fun loadInterstitial(
        context: Context,
        placementId: String
    ) {
        InterstitialAd(adivery).run {
            // The callback closes over placementId and the manager's live listener collections, so
            // events are routed by the id given here.
            startRace(
                context,
                placementId,
                "INTERSTITIAL",
                RewardedCallbackWrapper(
                    placementId,
                    impressionCapManager,
                    object : AdCallback() {
                        override fun onAdClosed() {
                            AdEventBroadcaster.broadcastInterstitialClosed(
                                listeners, placementId
                            )
                            AdEventBroadcaster.notifyInterstitialClosed(
                                placementListeners,
                                placementId
                            )

                        }

                        override fun onAdClicked() {
                            AdEventBroadcaster.broadcastInterstitialClicked(
                                listeners,
                                placementId
                            )
                            AdEventBroadcaster.notifyInterstitialClicked(
                                placementListeners,
                                placementId
                            )

                        }

                        override fun onAdLoadFailed(reason: String) {
                            AdEventBroadcaster.broadcastLog(
                                listeners, placementId, reason
                            )
                            AdEventBroadcaster.notifyLog(
                                placementListeners, placementId, reason
                            )

                        }

                        // Calls the base AdCallback handling before broadcasting, so it runs ahead
                        // of any listener notification.
                        override fun onAdLoaded(ad: LoadedAd) {
                            super.onAdLoaded(ad)
                            AdEventBroadcaster.broadcastInterstitialLoaded(
                                listeners, placementId
                            )
                            AdEventBroadcaster.notifyInterstitialLoaded(
                                placementListeners, placementId
                            )

                        }

                        override fun onAdShowFailed(reason: String) {
                            AdEventBroadcaster.broadcastLog(
                                listeners, placementId, reason
                            )
                            AdEventBroadcaster.notifyLog(
                                placementListeners, placementId, reason
                            )

                        }

                        override fun onAdShown() {
                            AdEventBroadcaster.broadcastInterstitialShown(
                                listeners, placementId
                            )
                            AdEventBroadcaster.notifyInterstitialShown(
                                placementListeners, placementId
                            )

                        }
                    })
            )
            // Stored as soon as startRace returns, whether or not loading has finished; isAdReady
            // then depends on the provider's own availability check.
            loadedAds[placementId] = this
        }
    }

    /**
     * Same flow as loadInterstitial, but closing also reports whether the user earned the reward.
     */
    fun loadRewarded(
        context: Context,
        placementId: String
    ) {
        RewardedProvider(adivery).run {
            startRace(
                context,
                placementId,
                "REWARDED",
                RewardedCallbackWrapper(
                    placementId,
                    impressionCapManager,
                    object : AdCallback() {
                        // The rewarded flag is passed unchanged to both the global listeners and
                        // the placement listener.
                        override fun onAdClosed(rewarded: Boolean) {
                            AdEventBroadcaster.broadcastRewardedClosed(
                                listeners,
                                placementId,
                                rewarded
                            )
                            AdEventBroadcaster.notifyRewardedClosed(
                                placementListeners,
                                placementId,
                                rewarded
                            )

                        }

                        override fun onAdClicked() {
                            AdEventBroadcaster.broadcastRewardedClicked(
                                listeners,
                                placementId
                            )
                            AdEventBroadcaster.notifyRewardedClicked(
                                placementListeners,
                                placementId
                            )

                        }

                        override fun onAdLoadFailed(reason: String) {
                            AdEventBroadcaster.broadcastLog(
                                listeners, placementId, reason
                            )
                            AdEventBroadcaster.notifyLog(
                                placementListeners, placementId, reason
                            )

                        }

                        override fun onAdLoaded(ad: LoadedAd) {
                            super.onAdLoaded(ad)
                            AdEventBroadcaster.broadcastRewardedLoaded(
                                listeners, placementId
                            )
                            AdEventBroadcaster.notifyRewardedLoaded(
                                placementListeners,
                                placementId
                            )

                        }

                        override fun onAdShowFailed(reason: String) {
                            AdEventBroadcaster.broadcastLog(
                                listeners, placementId, reason
                            )
                            AdEventBroadcaster.notifyLog(
                                placementListeners, placementId, reason
                            )

                        }

                        override fun onAdShown() {
                            AdEventBroadcaster.broadcastRewardedShown(
                                listeners, placementId
                            )
                            AdEventBroadcaster.notifyRewardedShown(
                                placementListeners,
                                placementId
                            )

                        }
                    })
            )
            // Replaces any earlier provider for this placement, including an interstitial stored
            // under the same id.
            loadedAds[placementId] = this
        }
    }

    /**
     * False when nothing was loaded for the placement, for example an id used only for banners or
     * native ads.
     */
    fun isAdReady(placementId: String) = loadedAds[placementId]?.isAdAvailable() ?: false

    fun removePlacementListener(placementId: String) {
        placementListeners.remove(placementId)
    }

    /**
     * Logs the old and new listeners, then installs the new one in place of any earlier one.
     */
    fun setPlacementListener(placementId: String, listener: AdListener) {
        Logger.log("new placement for $placementId")
        if (placementListeners.containsKey(placementId)) {
            Logger.log(placementListeners[placementId]?.listener.toString())
        }

        Logger.log(listener.toString())
        placementListeners.remove(placementId)
        placementListeners[placementId] =
            ListenerWrapper(listener, this)
        Logger.log(placementListeners[placementId]?.listener.toString())
    }

    /**
     * The banner race reports straight to the caller's callback; neither the listener collections
     * nor loadedAds are involved.
     */
    fun loadBanner(context: Context, placementId: String,
                   bannerSize: BannerSize,
                   callback: BannerCallback,
                   autoRefresh: Boolean
           ) {
        BannerStream(adivery, bannerSize, autoRefresh)
            .startRace(context, placementId, "BANNER", callback, autoRefresh = autoRefresh)
    }

    /**
     * Creates a new race per call; the ecpm and autoRefresh values go both to the race's
     * constructor and to its start call.
     */
    fun loadNative(context: Context, placementId: String, callback: AbstractAdCallback, view: View?, ecpm:Int, autoRefresh: Boolean){
        AdRace(adivery, ecpm,autoRefresh).let {race->
            if (view is NativeAdContainer) {
                Logger.log("setting ad race")
                view.adRace = race
                race.container = view
            }
            race.start(context, placementId, "NATIVE",callback, ecpm, autoRefresh)
        }
    }
}
