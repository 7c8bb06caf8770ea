/*
 * Wraps a Google Mobile Ads native ad and copies its headline, body, advertiser, call to action,
 * icon and first image into properties once, at construction. Subclasses supply impression
 * tracking, which NativeAdContainer calls once the ad's view has been shown.
 */
package com.adivery.sdk

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.nativead.NativeAd

abstract class BaseNativeAd(val nativeAd: NativeAd) : BaseAd() {

    val headline: String? = nativeAd.headline
    val body: String? = nativeAd.body
    val advertiser: String? = nativeAd.advertiser
    val callToAction: String? = nativeAd.callToAction
    val icon: Drawable? = nativeAd.icon?.drawable
    /**
     * First entry of the ad's image list, or null when the list is null or empty; only the init
     * block sets it.
     */
    var image: Drawable? = null
        private set


    init {
        val images = nativeAd.images
        if (images != null && images.size > 0)
            image = images[0].drawable
    }

    abstract fun trackImpression()
}
