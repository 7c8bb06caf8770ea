package com.adivery.sdk

/**
 * The notify* functions reach only the listener registered under placementId. An unregistered id
 * does nothing and raises no error.
 */
fun HashMap<String, ListenerWrapper>.notifyInterstitialClicked(placementId: String) { get(placementId)?.onInterstitialAdClicked(placementId) }

fun HashMap<String, ListenerWrapper>.notifyInterstitialClosed(placementId: String) { get(placementId)?.onInterstitialAdClosed(placementId) }

fun HashMap<String, ListenerWrapper>.notifyInterstitialLoaded(placementId: String) { get(placementId)?.onInterstitialAdLoaded(placementId) }

fun HashMap<String, ListenerWrapper>.notifyInterstitialShown(placementId: String) { get(placementId)?.onInterstitialAdShown(placementId) }

fun HashMap<String, ListenerWrapper>.notifyRewardedClicked(placementId: String) { get(placementId)?.onRewardedAdClicked(placementId) }

fun HashMap<String, ListenerWrapper>.notifyRewardedLoaded(placementId: String) { get(placementId)?.onRewardedAdLoaded(placementId) }

fun HashMap<String, ListenerWrapper>.notifyRewardedShown(placementId: String) { get(placementId)?.onRewardedAdShown(placementId) }

/**
 * Unlike the event notifiers, log also forwards a free-form reason to the placement's listener.
 */
fun HashMap<String, ListenerWrapper>.notifyLog(placementId: String, reason: String) { get(placementId)?.log(placementId, reason) }

fun HashMap<String, ListenerWrapper>.notifyRewardedClosed(placementId: String, rewarded: Boolean) { get(placementId)?.onRewardedAdClosed(placementId, rewarded) }

/**
 * The broadcast* functions call every listener in the set with the same placementId, in the set's
 * iteration order. An empty set does nothing.
 */
fun Set<ListenerWrapper>.broadcastInterstitialClicked(placementId: String) = forEach { it.onInterstitialAdClicked(placementId) }

fun Set<ListenerWrapper>.broadcastInterstitialClosed(placementId: String) = forEach { it.onInterstitialAdClosed(placementId) }

fun Set<ListenerWrapper>.broadcastInterstitialLoaded(placementId: String) = forEach { it.onInterstitialAdLoaded(placementId) }

fun Set<ListenerWrapper>.broadcastInterstitialShown(placementId: String) = forEach { it.onInterstitialAdShown(placementId) }

fun Set<ListenerWrapper>.broadcastRewardedClicked(placementId: String) = forEach { it.onRewardedAdClicked(placementId) }

fun Set<ListenerWrapper>.broadcastRewardedLoaded(placementId: String) = forEach { it.onRewardedAdLoaded(placementId) }

fun Set<ListenerWrapper>.broadcastRewardedShown(placementId: String) = forEach { it.onRewardedAdShown(placementId) }

fun Set<ListenerWrapper>.broadcastLog(placementId: String, reason: String) = forEach { it.log(placementId, reason) }

fun Set<ListenerWrapper>.broadcastRewardedClosed(placementId: String, rewarded: Boolean) = forEach { it.onRewardedAdClosed(placementId, rewarded) }
