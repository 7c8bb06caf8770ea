package com.adivery.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import org.json.JSONObject

/** Any ad a loader hands to its callback. */
open class BaseAd

/** A full-screen ad ready to show. */
abstract class LoadedAd {
    open fun show() = play()

    open fun play() {}
}

/** The events of a full-screen ad; its close carries whether the user earned the reward. */
abstract class AdCallback : BaseAdCallback() {
    open fun onAdShown() {}

    open fun onAdClosed(rewarded: Boolean) = onAdClosed()

    open fun onAdClosed() {}
}

/**
 * Passes a placement's events on to [callback]: a shown ad counts as an impression for the caps,
 * and a close with the reward runs the complete callback.
 */
class RewardedCallbackWrapper(
    private val placementId: String,
    private val impressionCapManager: ImpressionCapManager,
    private val callback: AdCallback
) : AdCallback() {
    private var onComplete: (() -> Unit)? = null

    fun setCompleteCallback(block: () -> Unit) {
        onComplete = block
    }

    override fun onAdLoaded(loadedAd: LoadedAd) {
        super.onAdLoaded(loadedAd)
        callback.onAdLoaded(loadedAd)
    }

    override fun onAdShown() {
        impressionCapManager.onImpression(placementId)
        callback.onAdShown()
    }

    override fun onAdClosed(rewarded: Boolean) {
        if (rewarded) onComplete?.invoke()
        callback.onAdClosed(rewarded)
    }

    override fun onAdClicked() = callback.onAdClicked()

    override fun onAdLoadFailed(reason: String) = callback.onAdLoadFailed(reason)

    override fun onAdShowFailed(reason: String) = callback.onAdShowFailed(reason)
}

/** The events of a banner: the loaded banner comes as a view to add to the layout. */
abstract class BannerCallback : BaseAdCallback() {
    open fun onAdLoaded(adView: View) {}
}

/** In dp, or ViewGroup.LayoutParams.MATCH_PARENT / WRAP_CONTENT. */
class BannerSize(val width: Int, val height: Int)

/** Logs each banner load of a network under its key. */
internal class LoadTracker {
    fun track(callback: BannerCallback, key: String): BannerCallback = object : BannerCallback() {
        override fun onAdLoaded(adView: View) {
            Logger.d("$key banner loaded")
            callback.onAdLoaded(adView)
        }

        override fun onAdLoadFailed(reason: String) {
            Logger.d("$key banner failed: $reason")
            callback.onAdLoadFailed(reason)
        }

        override fun onAdClicked() = callback.onAdClicked()

        override fun onAdShowFailed(reason: String) = callback.onAdShowFailed(reason)
    }
}

/** A native-ad loader: its events reach the callback only while its task is active. */
abstract class NativeAdLoader : AdLoaderFactory<AbstractAdCallback>() {
    override fun createLoader(context: Context, params: JSONObject, callback: AbstractAdCallback) = AdLoader { adLoader ->
        load(context, params, object : AbstractAdCallback() {
            override fun onAdLoaded(ad: BaseAd) {
                if (!adLoader.isActive) return
                callback.onAdLoaded(ad)
                adLoader.onSuccess()
            }

            override fun onAdShown() {
                if (adLoader.isActive) callback.onAdShown()
            }

            override fun onAdClicked() {
                if (adLoader.isActive) callback.onAdClicked()
            }

            override fun onAdShowFailed(reason: String) {
                if (adLoader.isActive) callback.onAdShowFailed(reason)
            }

            override fun onAdLoadFailed(reason: String) {
                if (adLoader.isActive) adLoader.onFailure(reason)
            }
        })
    }
}

/** A native ad of the ADIVERY network; a container binds it into the app's views. */
abstract class AdiveryNativeAd : BaseAd() {
    var children: List<AdiveryNativeAd>? = null
        private set
    private var impressed = false

    abstract fun headline(): String
    abstract fun description(): String
    abstract fun advertiser(): String
    abstract fun callToAction(): String
    abstract fun icon(): Drawable?
    abstract fun image(): Drawable?
    abstract fun onImpression()
    abstract fun onClick()

    fun setChildren(children: List<AdiveryNativeAd>?) {
        this.children = children
    }

    val headline get() = headline()
    val body get() = description()
    val advertiser get() = advertiser()
    val callToAction get() = callToAction()
    val icon get() = icon()
    val image get() = image()

    fun click() = onClick()

    /** An ad's impression counts once. */
    @Synchronized
    fun trackImpression() {
        if (impressed) return
        impressed = true
        onImpression()
    }
}

/** The app's listener for one native ad view. */
interface NativeAdViewListener
