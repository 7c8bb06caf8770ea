/*
 * Routes ad lifecycle events to ListenerWrapper objects in two ways, and holds no state of its
 * own. The notify functions look up one wrapper by placement id in the caller's map and call it.
 * If no wrapper is registered for that id, the event is dropped without error. The broadcast
 * functions call every wrapper in the caller's set with the same placement id, in the set's
 * iteration order.
 */
package com.adivery.sdk

object AdEventBroadcaster {
    /**
     * The null-safe call makes a missing key a no-op, so a notify function never fails because a
     * placement is unregistered.
     */
    fun notifyInterstitialClicked(listeners: HashMap<String, ListenerWrapper>, placementId: String) { listeners[placementId]?.onInterstitialAdClicked(placementId) }

    fun notifyInterstitialClosed(listeners: HashMap<String, ListenerWrapper>, placementId: String) { listeners[placementId]?.onInterstitialAdClosed(placementId) }

    fun notifyInterstitialLoaded(listeners: HashMap<String, ListenerWrapper>, placementId: String) { listeners[placementId]?.onInterstitialAdLoaded(placementId) }

    fun notifyInterstitialShown(listeners: HashMap<String, ListenerWrapper>, placementId: String) { listeners[placementId]?.onInterstitialAdShown(placementId) }

    fun notifyRewardedClicked(listeners: HashMap<String, ListenerWrapper>, placementId: String) { listeners[placementId]?.onRewardedAdClicked(placementId) }

    fun notifyRewardedLoaded(listeners: HashMap<String, ListenerWrapper>, placementId: String) { listeners[placementId]?.onRewardedAdLoaded(placementId) }

    fun notifyRewardedShown(listeners: HashMap<String, ListenerWrapper>, placementId: String) { listeners[placementId]?.onRewardedAdShown(placementId) }

    /**
     * The reason text is passed to the wrapper's log as given.
     */
    fun notifyLog(listeners: HashMap<String, ListenerWrapper>, placementId: String, reason: String) { listeners[placementId]?.log(placementId, reason) }

    /**
     * The rewarded flag is forwarded unchanged, so the wrapper decides what a false value means.
     */
    fun notifyRewardedClosed(listeners: HashMap<String, ListenerWrapper>, placementId: String, rewarded: Boolean) { listeners[placementId]?.onRewardedAdClosed(placementId, rewarded) }

    /**
     * An empty set does nothing. If one listener throws, forEach stops and the listeners after it
     * are not called.
     */
    fun broadcastInterstitialClicked(listeners: Set<ListenerWrapper>, placementId: String) = listeners.forEach { it.onInterstitialAdClicked(placementId) }

    fun broadcastInterstitialClosed(listeners: Set<ListenerWrapper>, placementId: String) = listeners.forEach { it.onInterstitialAdClosed(placementId) }

    fun broadcastInterstitialLoaded(listeners: Set<ListenerWrapper>, placementId: String) = listeners.forEach { it.onInterstitialAdLoaded(placementId) }

    fun broadcastInterstitialShown(listeners: Set<ListenerWrapper>, placementId: String) = listeners.forEach { it.onInterstitialAdShown(placementId) }

    fun broadcastRewardedClicked(listeners: Set<ListenerWrapper>, placementId: String) = listeners.forEach { it.onRewardedAdClicked(placementId) }

    fun broadcastRewardedLoaded(listeners: Set<ListenerWrapper>, placementId: String) = listeners.forEach { it.onRewardedAdLoaded(placementId) }

    fun broadcastRewardedShown(listeners: Set<ListenerWrapper>, placementId: String) = listeners.forEach { it.onRewardedAdShown(placementId) }

    fun broadcastLog(listeners: Set<ListenerWrapper>, placementId: String, reason: String) = listeners.forEach { it.log(placementId, reason) }

    fun broadcastRewardedClosed(listeners: Set<ListenerWrapper>, placementId: String, rewarded: Boolean) = listeners.forEach { it.onRewardedAdClosed(placementId, rewarded) }
}
