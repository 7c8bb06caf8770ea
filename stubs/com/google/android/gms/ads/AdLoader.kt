// Stand-in for Google Mobile Ads' native-ad loading (an AAR; an ad service that can't be had here):
// the members the ads part calls. A load answers on the main thread with a native ad made from the
// ad unit asked for, or fails for an ad unit in failingAdUnits. An app brings the real SDK.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd

interface MediaContent

class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdImpression() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdLoader private constructor(
    private val adUnitId: String,
    private val onLoaded: NativeAd.OnNativeAdLoadedListener,
    private val listener: AdListener
) {
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId in failingAdUnits) listener.onAdFailedToLoad(LoadAdError(3, "No fill for $adUnitId"))
            else onLoaded.onNativeAdLoaded(StandInNativeAd(adUnitId, listener))
        }
    }

    class Builder(private val context: Context, private val adUnitId: String) {
        private var onLoaded = NativeAd.OnNativeAdLoadedListener {}
        private var listener: AdListener = object : AdListener() {}

        fun forNativeAd(onLoaded: NativeAd.OnNativeAdLoadedListener) = apply { this.onLoaded = onLoaded }

        fun withAdListener(listener: AdListener) = apply { this.listener = listener }

        fun build() = AdLoader(adUnitId, onLoaded, listener)
    }

    companion object {
        val failingAdUnits: MutableSet<String> = HashSet()
    }
}

private class StandInNativeAd(adUnitId: String, private val listener: AdListener) : NativeAd() {
    private class ColorImage(color: Int) : Image() {
        override val drawable: Drawable = ColorDrawable(color)
    }

    override val headline = "Ad of $adUnitId"
    override val body = "Served for $adUnitId"
    override val advertiser: String? = null
    override val callToAction = "Open"
    override val icon: Image = ColorImage(Color.BLUE)
    override val images: List<Image> = listOf(ColorImage(Color.DKGRAY))
    override val mediaContent = object : MediaContent {}
    var destroyed = false
        private set

    override fun recordImpression(clickData: Bundle): Boolean {
        listener.onAdImpression()
        return true
    }

    override fun destroy() {
        destroyed = true
    }
}
