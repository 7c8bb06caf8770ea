package com.adivery.sdk

/** The app's listener for interstitial and rewarded ads; each event names its placement. */
open class AdListener {
    open fun onInterstitialAdLoaded(placementId: String) {}
    open fun onInterstitialAdShown(placementId: String) {}
    open fun onInterstitialAdClicked(placementId: String) {}
    open fun onInterstitialAdClosed(placementId: String) {}
    open fun onRewardedAdLoaded(placementId: String) {}
    open fun onRewardedAdShown(placementId: String) {}
    open fun onRewardedAdClicked(placementId: String) {}
    open fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) {}
    /** A load or show failed, with the reason. */
    open fun log(placementId: String, message: String) {}
}

/** Hands each event to the app's [listener] on the main thread; equal for the same listener. */
data class ListenerWrapper(val listener: AdListener, private val manager: AdManager) {
    fun onInterstitialAdLoaded(placementId: String) = onUiThread { listener.onInterstitialAdLoaded(placementId) }
    fun onInterstitialAdShown(placementId: String) = onUiThread { listener.onInterstitialAdShown(placementId) }
    fun onInterstitialAdClicked(placementId: String) = onUiThread { listener.onInterstitialAdClicked(placementId) }
    fun onInterstitialAdClosed(placementId: String) = onUiThread { listener.onInterstitialAdClosed(placementId) }
    fun onRewardedAdLoaded(placementId: String) = onUiThread { listener.onRewardedAdLoaded(placementId) }
    fun onRewardedAdShown(placementId: String) = onUiThread { listener.onRewardedAdShown(placementId) }
    fun onRewardedAdClicked(placementId: String) = onUiThread { listener.onRewardedAdClicked(placementId) }
    fun onRewardedAdClosed(placementId: String, rewarded: Boolean) = onUiThread { listener.onRewardedAdClosed(placementId, rewarded) }
    fun log(placementId: String, reason: String) = onUiThread { listener.log(placementId, reason) }
}
