/*
 * Implements the ADIVERY network adapter. onStart applies impression caps and placement config
 * from params and reads the VAST URL. fetchAd returns a cached response or starts a new request.
 * The interstitial, native and banner factories each hand the load params to AdResponseParser and
 * wrap the parsed response. The interstitial becomes an ad that launches AdActivity, the native ad
 * is built from content and asset fields, and the banner becomes an AdSandbox view built on the
 * main thread. The factories dereference adivery.adConfig() with !!, so it must be non-null before
 * any load runs.
 */
package com.adivery.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.FrameLayout
import com.adivery.sdk.networks.adivery.AdActivity
import com.adivery.sdk.networks.adivery.AdSandbox
import java.util.concurrent.CompletableFuture
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.floor

class AdiveryAdapter : NetworkAdapter("ADIVERY", "com.adivery.sdk.Adivery") {
    /**
     * This is lateinit, so reading it before onStart has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var vastUrl: String

    override fun onStart() {
        Logger.d("adivery initialize called")
        val adImpressionCap = adivery.impressionCapManager
        val caps = params.optJSONArray("impression_caps")
        if (caps != null) {
            // The caps object is dereferenced only when caps exist. It throws if
            // impressionCapManager is null here. With no caps, only a warning is logged and nothing
            // is set.
            adImpressionCap!!.setCaps(caps)
        } else {
            Logger.w("No ImpressionCap found.")
        }
        // Config is updated before vast_url is read, so the caps and config are already applied
        // even if the key is missing and getString throws.
        applyPlacementConfig()
        vastUrl = params.getString("vast_url")
    }

    private fun applyPlacementConfig() {
        Logger.d(adivery.adConfig().toString())
        // Throws a NullPointerException if adConfig() returns null, which aborts onStart before
        // vastUrl is set.
        adivery.adConfig()!!.update(params)
    }

    override fun createBanner(size: BannerSize): BannerLoaderFactory = createBannerLoader(size)


    /**
     * A non-null cache is wrapped in a future completed asynchronously on the common pool, and no
     * request is made. Only a null cache triggers a real request, sized by chunkSize.
     */
    override fun fetchAd(
        context: Context,
        adivery: Adivery,
        placementId: String,
        placementType: String,
        responseCache: AdRequest.AdResponse?,
        chunkSize: Int
    ): CompletableFuture<AdRequest.AdResponse> = responseCache?.let {
        CompletableFuture.supplyAsync {
            it
        }
    } ?: AdRequestScheduler.requestAdAsync(
        context,
        adivery,
        placementId,
        placementType,
        chunkSize
    )

    /**
     * The body matches the static interstitial: show launches AdActivity with the parsed response
     * and the context captured at load time.
     */
    override fun createRewardedInterstitial() = object : InterstitialLoader() {

        override fun load(ctx: Context, params: JSONObject, callback: AdCallback) {
            AdResponseParser.parse(params, callback, adivery.adConfig()!!) { response ->
                callback.onAdLoaded(object : LoadedAd() {
                    override fun show() {
                        AdActivity.launch(ctx, response)
                    }
                })
            }
        }
    }

    override fun createStaticInterstitial() = object : InterstitialLoader() {

        override fun load(ctx: Context, params: JSONObject, callback: AdCallback) {
            AdResponseParser.parse(params, callback, adivery.adConfig()!!) { response ->
                callback.onAdLoaded(object : LoadedAd() {
                    override fun show() {
                        AdActivity.launch(ctx, response)
                    }
                })
            }
        }
    }

    override fun createNative() = object : NativeAdLoader() {

        override fun load(ctx: Context, params: JSONObject, callback: AbstractAdCallback) {
            AdResponseParser.parse(params, callback, adivery.adConfig()!!) { response ->
                response?.let { buildAndPublishAd(ctx, it) }
            }
        }
    }

    /**
     * Children are built with the same method as the parent. A JSONException from the parent or
     * any child reports "Internal error." and delivers no ad, while other exception types
     * propagate.
     */
    private fun buildAndPublishAd(ctx: Context, response: AdResponseParser<AbstractAdCallback>) {
        try {
            val nativeAd = buildNativeAd(ctx, response)
            nativeAd.setChildren(response.children()?.map { buildNativeAd(ctx, it) })
            response.callback()
                .onAdLoaded(nativeAd)
        } catch (e: JSONException) {
            Logger.e("Failed to parse ad object", e)
            response.callback().onAdLoadFailed("Internal error.")
        }
    }

    /**
     * headline and call_to_action are required, since getString throws JSONException when they are
     * missing. description, advertiser, icon and image fall back to an empty string through
     * optString.
     */
    private fun buildNativeAd(
        ctx: Context,
        response: AdResponseParser<AbstractAdCallback>
    ): AdiveryNativeAd {
        val ad = response.content()
        val headline = ad.getString("headline")
        val callToAction = ad.getString("call_to_action")
        val description = ad.optString("description")
        val advertiser = ad.optString("advertiser")

        val assets = response.assets()
        val icon = assets.optString("icon")
        val image = assets.optString("image")

        return AdiveryNativeAdImpl(
            headline,
            description,
            advertiser,
            callToAction,
            this,
            icon,
            image,
            response,
            ctx
        )
    }

    override fun setTestMode(enabled: Boolean) {
        Logger.setTestMode(enabled)
    }

    /**
     * Stores asset paths rather than images. icon() and image() decode the file again on every
     * call.
     */
    private class AdiveryNativeAdImpl(
        private val mHeadline: String,
        private val mDescription: String,
        private val mAdvertiser: String,
        private val mCallToAction: String,
        private val networkAdapter: AdiveryAdapter,
        private val mIcon: String,
        private val mImage: String,
        private val response: AdResponseParser<AbstractAdCallback>,
        private val ctx: Context
    ) :
        AdiveryNativeAd() {

        override fun headline(): String {
            return mHeadline
        }

        override fun description(): String {
            return mDescription
        }

        override fun advertiser(): String {
            return mAdvertiser
        }

        override fun callToAction(): String {
            return mCallToAction
        }

        override fun icon(): Drawable? {
            return networkAdapter.decodeAssetImage(mIcon)
        }

        override fun image(): Drawable? {
            return networkAdapter.decodeAssetImage(mImage)
        }

        override fun onImpression() {
            response.tracker().track("impression")
            response.callback().onAdShown()
        }

        /**
         * Tracks the click first, then runs the click action, then tells the callback.
         */
        override fun onClick() {
            response.tracker().track("click")
            response.clickAction().execute(ctx)
            response.callback().onAdClicked()
        }
    }

    private fun createBannerLoader(size: BannerSize): BannerLoaderFactory = object : BannerLoaderFactory() {

        override fun load(ctx: Context, params: JSONObject, callback: BannerCallback) {
            AdResponseParser.parse(params, callback, adivery.adConfig()!!) {
                // The response is handed over to the main thread, because Android views must be
                // created there.
                createBannerOnMainThread(ctx, this@AdiveryAdapter, size, callback, it)
            }
        }

        private fun createBannerOnMainThread(
            ctx: Context,
            networkAdapter: AdiveryAdapter,
            size: BannerSize,
            callback: BannerCallback,
            response: AdResponseParser<BannerCallback>?
        ) {
            DeviceUtils.runOnMainThread {
                createBannerLayout(ctx, networkAdapter, size, response, callback)
            }
        }

        private fun createBannerLayout(
            ctx: Context,
            networkAdapter: AdiveryAdapter,
            bannerSize: BannerSize,
            response: AdResponseParser<BannerCallback>?,
            callback: BannerCallback
        ) {
            val viewContainer = FrameLayout(ctx)

            // floor truncates the pixel size. For example, 320 dp at density 1.5 gives 480.0,
            // which becomes 480.
            val width = floor(networkAdapter.widthPxOrDefault(bannerSize.width, ctx)).toInt()
            val height = floor(networkAdapter.heightPxOrDefault(bannerSize.height, ctx)).toInt()
            // Throws if the parser delivered a null response, because of the !!.
            val adView = AdSandbox(ctx.applicationContext, response!!)
            viewContainer.addView(adView, FrameLayout.LayoutParams(width, height))

            // The callback receives the FrameLayout container, not the AdSandbox inside it.
            callback.onAdLoaded(viewContainer)
        }
    }

    private fun screenWidthPx(context: Context) = context.resources.displayMetrics.widthPixels

    private fun defaultHeightPx(context: Context): Float {
        return DeviceUtils.dpToPx(defaultBannerHeightDp(context), context)
    }

    private fun defaultBannerHeightDp(context: Context): Int {
        val dm = context.resources.displayMetrics
        // Example: heightPixels 1920 at density 3.0 gives 640 dp, which is at most 720, so 50 dp.
        // 2560 at density 2.0 gives 1280 dp, so 90 dp.
        return if ((dm.heightPixels / dm.density).toInt() <= 720) {
            50
        } else 90
    }

    // MATCH_PARENT takes the full screen width
    private fun widthPxOrDefault(length: Int, context: Context): Float {
        return when (length) {
            ViewGroup.LayoutParams.MATCH_PARENT -> screenWidthPx(context).toFloat()
            else -> DeviceUtils.dpToPx(length, context)
        }
    }

    // WRAP_CONTENT falls back to a banner height chosen from the screen height
    private fun heightPxOrDefault(length: Int, context: Context): Float {
        return when (length) {
            ViewGroup.LayoutParams.WRAP_CONTENT -> defaultHeightPx(context)
            else -> DeviceUtils.dpToPx(length, context)
        }
    }

    private fun decodeAssetImage(path: String): Drawable? {
        return try {
            // Any exception, including a missing asset, is logged and turned into null, so the
            // caller gets no image instead of a failure.
            Drawable.createFromStream(AssetStore.openStream(path), null)
        } catch (e: Exception) {
            Logger.e(String.format("Failed to load image asset from path %s", path), e)
            null
        }
    }

    /**
     * The placement id is returned unchanged, and the network config is not used.
     */
    override fun getNetworkPlacement(
        placementId: String,
        network: AdRequest.NetworkConfig
    ): String = placementId
}
