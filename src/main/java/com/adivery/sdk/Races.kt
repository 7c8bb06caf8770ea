package com.adivery.sdk

import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

/**
 * One race: the ad request, then each network of its answer; [adapters] holds the networks once
 * fetched. A failed request reaches [onFailure] with its reason.
 */
abstract class RaceLoader<T, S>(val prefetch: Boolean) {
    var adapters: T? = null

    abstract fun fetchResponse(): CompletableFuture<Void>

    abstract fun fetchNetworks(): CompletableFuture<Void>

    abstract fun hasAd(): Boolean

    abstract fun showAd(context: S?)

    abstract fun onFailure(reason: String)

    fun onFetchSuccess(result: T) {
        adapters = result
    }

    fun load() {
        fetchResponse().thenCompose { fetchNetworks() }.exceptionally { error ->
            val cause = if (error is CompletionException) error.cause ?: error else error
            Logger.warn("Ad request failed", cause)
            onFailure(cause.message ?: cause.toString())
            null
        }
    }
}

/**
 * A placement's ads from one network: [start] fetches one, [ad] holds it until shown; with
 * autoRefresh a consumed ad is followed by the next.
 */
abstract class AdStream<S, C>(private val autoRefresh: Boolean) {
    @Volatile
    var ad: S? = null

    @Volatile
    private var running = false

    abstract fun fetchAd(): CompletableFuture<Void>

    open fun release(): CompletableFuture<Void>? = null

    open fun shouldRun() = true

    abstract fun onContextReady(activity: C?)

    abstract fun onError(reason: String)

    fun start() {
        running = true
        fetchAd().exceptionally { error ->
            onError((if (error is CompletionException) error.cause ?: error else error).message ?: "Load failed")
            null
        }
    }

    fun stop() {
        running = false
        ad = null
        release()
    }

    fun onLoaded(ad: S) {
        this.ad = ad
    }

    /** A failed load leaves the stream without an ad until the next start. */
    fun onFetchError() {
        ad = null
    }

    fun hasAd() = ad != null

    fun showAd(context: C?) {
        if (shouldRun()) onContextReady(context) else onError("No Ad Available at the moment")
    }

    fun onConsumed() {
        if (autoRefresh && running) start()
    }

    /**
     * The shown ad ended (AppLovin's hide, Vungle's end). The next ad was already asked for when
     * this one was consumed, so only the log hears of it.
     */
    fun onHidden() = Logger.d("The shown ad ended")
}

/** A native-ad race; the container it serves, if any, gets the ad. The app's ecpm floor is read by no network yet. */
class AdRace(adivery: Adivery, ecpm: Int, private val autoRefresh: Boolean) : AdProvider<AbstractAdCallback, Context>(adivery) {
    var container: NativeAdContainer? = null
    private var placementId = ""

    @Volatile
    private var boundAd: BaseAd? = null

    override fun fetchAds(
        context: Context, placementId: String, networkConfig: AdRequest.NetworkConfig, adapter: NetworkAdapter,
        adResponse: AdRequest.AdResponse, callback: AbstractAdCallback
    ) {
        // Each load is a new race with its own callback, so it replaces the placement's stream.
        adapter.removePlacement(placementId)
        adapter.createStream<AbstractAdCallback, Context>(context, placementId, "NATIVE", networkConfig, adResponse, callback,
            { adapter.createNative() }, {}, autoRefresh = autoRefresh)
    }

    /** One native ad a request. */
    fun start(context: Context, placementId: String, placementType: String, callback: AbstractAdCallback, ecpm: Int, autoRefresh: Boolean) {
        this.placementId = placementId
        startRace(context, placementId, placementType, object : AbstractAdCallback() {
            override fun onAdLoaded(ad: BaseAd) {
                boundAd = ad
                container?.let { view -> onUiThread { view.nativeAd = ad } }
                callback.onAdLoaded(ad)
            }

            override fun onAdShown() = callback.onAdShown()

            override fun onAdClicked() = callback.onAdClicked()

            override fun onAdLoadFailed(reason: String) = callback.onAdLoadFailed(reason)

            override fun onAdShowFailed(reason: String) = callback.onAdShowFailed(reason)
        }, 1, autoRefresh)
    }

    fun isAdBound() = boundAd != null

    /** The container left the screen: its networks stop serving this placement; its ad stays bound. */
    fun release() {
        raceLoader.adapters?.forEach { it.removePlacement(placementId) }
    }
}

/** An interstitial race: each network's static interstitial loader, shown through the stream. */
class InterstitialAd(adivery: Adivery) : AdProvider<RewardedCallbackWrapper, Context>(adivery) {
    override fun fetchAds(
        context: Context, placementId: String, networkConfig: AdRequest.NetworkConfig, adapter: NetworkAdapter,
        adResponse: AdRequest.AdResponse, callback: RewardedCallbackWrapper
    ) {
        adapter.createStream<AdCallback, Context>(context, placementId, "INTERSTITIAL", networkConfig, adResponse, callback,
            { adapter.createStaticInterstitial() }, {
                val stream = adapter.findPlacement(placementId)?.stream
                if (adivery.impressionCapManager?.canShow(placementId) != false) stream?.ad?.show()
                else callback.onAdShowFailed("Impression cap exceeded")
                stream?.ad = null
            })
    }
}
