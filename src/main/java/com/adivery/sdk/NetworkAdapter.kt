/*
 * Base for an ad network integration that keeps a list of placements, each driven by a
 * NetworkLoadStream. The stream fetches a response through the adapter's fetchAd and then loads an
 * ad through a loader factory. start must run before any stream fetches, because the stream reads
 * the lateinit adivery. createStream registers a placement at most once, and removePlacement stops
 * and forgets it.
 */
package com.adivery.sdk

import android.app.Application
import android.content.Context
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

abstract class NetworkAdapter(val key: String, private val className: String) {
    /**
     * Searched linearly. createStream adds an entry only when findPlacement finds none for the id.
     */
    private val placements = ArrayList<PlacementEntry<LoadedAd>>()

    lateinit var params: JSONObject
        private set
    lateinit var adivery: Adivery
    lateinit var application: Application
        private set
    var testMode: Boolean = false
        private set

    open val isSdkAvailable: Boolean
        get() = try {
            // Reports whether the network SDK's class can be loaded. Errors other than
            // ClassNotFoundException propagate.
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }

    abstract fun setTestMode(enabled: Boolean)

    /**
     * The fields are assigned before onStart, so subclasses can read them there.
     */
    fun start(adivery: Adivery, params: JSONObject, testMode: Boolean) {
        this.adivery = adivery
        this.params = params
        this.application = adivery.application
        this.testMode = testMode
        this.onStart()
    }

    fun removePlacement(placementId: String) {
        val entry = placements.firstOrNull { it.placementId == placementId } ?: return
        entry.stream.stop()
        placements.remove(entry)
    }

    fun findPlacement(placementId: String): PlacementEntry<LoadedAd>? {
        // The network's own placement id is checked first, so an id equal to one entry's
        // networkPlacement matches that entry even if another entry has it as placementId.
        return placements.firstOrNull { it.networkPlacement == placementId }
                ?: placements.firstOrNull { it.placementId == placementId }
    }

    internal fun <T : BaseAdCallback, S> createStream(
        context: Context,
        placementId: String,
        placementType: String,
        network: AdRequest.NetworkConfig,
        response: AdRequest.AdResponse,
        callback: T,
        unifiedCreator: () -> AdLoaderFactory<T>?,
        consumer: (Context?) -> Unit,
        chunkSize: Int = 1,
        autoRefresh: Boolean = true
    ) {
        // An already registered placement keeps its running stream. To get a new one, call
        // removePlacement first, as BannerStream does.
        if (findPlacement(placementId) != null) return

        val adStream = NetworkLoadStream(callback, this, context, placementId, placementType, response,
                chunkSize, unifiedCreator, network, consumer, autoRefresh)

        val networkPlacement = getNetworkPlacement(placementId, network)

        placements.add(PlacementEntry(placementId, networkPlacement, network, adStream))

        adStream.start()
    }

    abstract fun getNetworkPlacement(placementId: String, network: AdRequest.NetworkConfig): String

    abstract fun fetchAd(context: Context, adivery: Adivery, placementId: String, adType: String, responseCache: AdRequest.AdResponse?, chunkSize: Int): CompletableFuture<out AdRequest.AdResponse?>

    /**
     * An override that returns null makes handleResponse get a null loader, so nothing is loaded
     * and no event is tracked.
     */
    open fun createBanner(bannerSize: BannerSize): BannerLoaderFactory? {
        throw InvalidArgumentException("$key adapter does not support banner")
    }

    open fun createStaticInterstitial(): InterstitialLoader? {
        throw InvalidArgumentException("$key adapter does not support static interstitial")
    }

    open fun createNative(): NativeAdLoader? {
        throw InvalidArgumentException("$key adapter does not support native")
    }

    open fun createRewardedInterstitial(): InterstitialLoader? {
        throw InvalidArgumentException("$key adapter does not support rewarded interstitial")
    }

    abstract fun onStart()

    companion object

    private class NetworkLoadStream<T : BaseAdCallback>(
        private val callback: T,
        private val networkAdapter: NetworkAdapter,
        private val context: Context,
        private val placementId: String,
        private val placementType: String,
        private var responseCache: AdRequest.AdResponse?,
        private val count: Int,
        private val unifiedCreator: () -> AdLoaderFactory<T>?,
        private val network: AdRequest.NetworkConfig,
        private val consumer: (Context?) -> Unit,
        autoRefresh: Boolean
    ) : AdStream<LoadedAd, Context>(autoRefresh) {
        /**
         * Stored once, so every fetch registers the same function instance, which routes loaded
         * ads into onLoaded.
         */
        private val onReadyConsumer: (LoadedAd) -> Unit = { onLoaded(it) }

        override fun fetchAd(): CompletableFuture<Void> {
            callback.addOnAdLoadListener(onReadyConsumer)
            return networkAdapter.fetchAd(context, networkAdapter.adivery, placementId, placementType,
                    responseCache, count).thenAcceptAsync { handleResponse(it) }
        }

        private fun handleResponse(response: AdRequest.AdResponse?) {
            // The cached response serves only the first fetch. Clearing it makes later fetches ask
            // the adapter for a fresh response.
            responseCache = null

            // If the response is null or has no entry for this network, the params from the
            // original network config are used.
            val networkResponse = response?.networks?.firstOrNull {
                it?.networkId == network.networkId
            }

            val loader = unifiedCreator()?.createLoader(context, networkResponse?.params
                    ?: network.params, callback)

            // Response handling runs on the pool used by thenAcceptAsync, while the loader is
            // started on the UI thread.
            onUiThread { notifyLoader(loader, network, callback, networkAdapter, this) }
        }

        override fun release(): CompletableFuture<Void>? {
            return CompletableFuture.runAsync {}
        }

        override fun shouldRun(): Boolean {
            return ad != null
        }

        /**
         * Hands the context to consumer and then marks the ad as consumed.
         */
        override fun onContextReady(activity: Context?) {
            consumer(activity)
            onConsumed()
        }

        override fun onError(reason: String) {
            callback.onAdShowFailed(reason)
        }

        companion object {
            private fun notifyLoader(unifiedLoader: AdLoader?, network: AdRequest.NetworkConfig,
                                     callback: BaseAdCallback, networkAdapter: NetworkAdapter, stream: NetworkLoadStream<*>) {
                // A null loader does nothing. On failure, no_fill is tracked and the callback gets
                // the adapter key as a prefix, for example key X with reason timeout gives "X load
                // failed: timeout". The stream then gets onFetchError.
                unifiedLoader?.load(object : AdLoader.AdLoaderCallbacks {
                    override fun onSuccess() {
                        network.events.track("fill")
                    }

                    override fun onFailure(reason: String) {
                        network.events.track("no_fill")
                        callback.onAdLoadFailed("${networkAdapter.key} load failed: $reason")
                        stream.onFetchError()
                    }
                })
            }
        }
    }
}
