/*
 * A FrameLayout that hosts a caller-supplied native ad layout, finds its labelled child views and
 * fills them from whichever ad type is assigned. Setting a layout inflates or adds it, looks up
 * the views and requires a headline and a call to action. Assigning nativeAd rebinds straight
 * away, but binding waits until the call-to-action view exists, so either order works. Binding
 * also registers a visibility tracker whose listener reports the impression. Detaching stops
 * tracking, clears clicks, destroys a Google ad and releases the linked race.
 */
package com.adivery.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.google.android.gms.ads.nativead.NativeAdView

open class NativeAdContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Only AdManager.loadNative sets this, so every use checks isInitialized first.
     */
    lateinit var adRace:AdRace
    var headlineView: TextView? = null
    var descriptionView: TextView? = null
    var advertiserView: TextView? = null
    var callToActionView: Button? = null
    var iconView: ImageView? = null
    /**
     * Each assignment, null included, stops current tracking and binds the new ad if the views are
     * ready.
     */
    var nativeAd:BaseAd? = null
        set(value) {
            field = value
            refreshAd()
        }
    open var placementId:String? = null
    open var listener:NativeAdViewListener? = null
    var adLoading = false
    var pendingLoad = false

    /**
     * Binds a Google native ad by building a NativeAdView, pointing it at this container's views,
     * attaching the ad and adding it as a child. Fails with a cast exception if nativeAd is not a
     * BaseNativeAd.
     */
    fun bindNativeAd() {
        val admobNativeAd = nativeAd as BaseNativeAd
        val nativeAdView = NativeAdView(context)
        ViewVisibilityTracker.track(this, 1000, 0.9f, NativeAdImpressionListener(admobNativeAd, this))

        headlineView?.text = admobNativeAd.headline
        callToActionView?.text = admobNativeAd.callToAction

        nativeAdView.headlineView = headlineView
        nativeAdView.callToActionView = callToActionView

        // A missing body or advertiser becomes an empty string, which setTextOrHide treats as a
        // reason to hide the view.
        setTextOrHide(descriptionView, admobNativeAd.body ?: "")
        setTextOrHide(advertiserView, admobNativeAd.advertiser ?: "")
        setImageOrHide(iconView, admobNativeAd.icon)
        val imageView = findViewById<AdImageView>(R.id.adivery_image)
        // With media content, a MediaView is used when that class is present at runtime; otherwise
        // the first image drawable is used. The image slot is optional, so a missing adivery_image
        // view leaves both unset.
        if (admobNativeAd.nativeAd.mediaContent != null) {
            if (hasMediaViewSupport()) {
                nativeAdView.mediaView = imageView?.createMediaView(admobNativeAd.nativeAd.mediaContent)
            } else {
                nativeAdView.imageView = imageView?.createImageView(admobNativeAd.image)
            }
        }

        nativeAdView.bodyView = descriptionView
        nativeAdView.advertiserView = advertiserView
        nativeAdView.iconView = iconView

        // Bind the ad itself to the native ad view.
        nativeAdView.setNativeAd(admobNativeAd.nativeAd)

        addView(nativeAdView)
    }

    /**
     * Binds an Adivery ad directly onto the views, with clicks on the call to action calling the
     * ad's click. The !! dereferences rely on findViews requiring both views and on refreshAd
     * returning early when the call-to-action view is null.
     */
    fun bindAdiveryNativeAd() {
        val adiveryNativeAd = nativeAd as AdiveryNativeAd? ?: return
        ViewVisibilityTracker.track(this, 1000, 0.9f, AdiveryImpressionListener(adiveryNativeAd,
            this
        ))

        headlineView!!.text = adiveryNativeAd.headline
        Logger.log("headline is not null")
        callToActionView!!.text = adiveryNativeAd.callToAction
        Logger.log("cta is not null")
        callToActionView!!.setOnClickListener { adiveryNativeAd.click() }

        setTextOrHide(descriptionView, adiveryNativeAd.body ?: "")
        Logger.log("setting description")
        setTextOrHide(advertiserView, adiveryNativeAd.advertiser ?: "")
        Logger.log("setting advertiser")
        // With no icon the icon view is left as it was, not hidden.
        if (adiveryNativeAd.icon != null) {
            setImageOrHide(iconView, adiveryNativeAd.icon)
            Logger.log("setting icon")
        }
        val imageView = findViewById<AdImageView>(R.id.adivery_image)
        adiveryNativeAd.image?.let {
            imageView?.createImageView(it)
            Logger.log("setting image")
        }
    }


    /**
     * Tracking for the previous ad is stopped first, so its impression listener cannot fire after
     * the ad has been swapped.
     */
    fun refreshAd() {
        stopTracking()

        // Nothing can be bound without an ad and a call-to-action view.
        if (nativeAd == null || callToActionView == null) {
            return
        }

        if (nativeAd is AdiveryNativeAd) {
            bindAdiveryNativeAd()
        }

        if (nativeAd is BaseNativeAd) {
            bindNativeAd()
        }
    }

    /**
     * The click listener is cleared for either ad type, but only a Google ad is destroyed.
     */
    fun destroyNativeAd() {
        callToActionView?.setOnClickListener(null)
        val ad = nativeAd
        if (ad is BaseNativeAd) {
            ad.nativeAd.destroy()
        }
    }

    fun stopTracking() {
        ViewVisibilityTracker.untrack(this)
    }


    /**
     * Throws IllegalArgumentException when the layout lacks the headline or call-to-action id,
     * then binds any ad already assigned.
     */
    fun findViews() {
        headlineView = findViewById(R.id.adivery_headline)
        descriptionView = findViewById(R.id.adivery_description)
        advertiserView = findViewById(R.id.adivery_advertiser)
        callToActionView = findViewById(R.id.adivery_call_to_action)
        iconView = findViewById(R.id.adivery_icon)

        require(headlineView != null) { "You must provide adivery_headline in native ad layout." }
        require(callToActionView != null) { "You must provide adivery_call_to_action in native ad layout." }

        refreshAd()
    }

    /**
     * Reflection check for whether the MediaView class is available on the classpath at runtime.
     */
    fun hasMediaViewSupport(): Boolean {
        try {
            Class.forName("com.google.android.gms.ads.nativead.MediaView")
            return true
        } catch (e: ClassNotFoundException) {
            return false
        }

    }


    /**
     * Detaching clears the call-to-action listener, so reattaching restores it for an Adivery ad
     * while the race reports the ad as bound.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Logger.log("on attach to window")
        if (::adRace.isInitialized){
            if (adRace.isAdBound() && nativeAd is AdiveryNativeAd) {
                callToActionView?.setOnClickListener { (nativeAd as AdiveryNativeAd).click() }
            }
        }

        // Rebinds only when a load is pending and none is in progress.
        if (!adLoading && pendingLoad) {
            Logger.log("loading new ad")
            refreshAd()
        }
    }


    /**
     * Order matters: tracking stops before the ad is destroyed, and the race is released last.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopTracking()
        destroyNativeAd()
        Logger.log("on detach to window")
        if (::adRace.isInitialized) {
            adRace.release()
        }
    }


    /**
     * Drops any earlier layout, inflates the new one directly into this container, then looks up
     * views and rebinds.
     */
    open fun setNativeAdLayout(@LayoutRes layoutRes: Int) {
        removeAllViews()

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        inflater.inflate(layoutRes, this, true)

        findViews()
    }


    open fun setNativeAdLayout(view: ViewGroup) {
        removeAllViews()
        addView(view)

        findViews()
    }

    /**
     * Null views are skipped; empty text hides the view, and any other text shows it.
     */
    fun setTextOrHide(textView: TextView?, text: String) {
        if (textView == null) {
            return
        }

        if (TextUtils.isEmpty(text)) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = text
        }
    }

    fun setImageOrHide(imageView: ImageView?, image: Drawable?) {
        if (imageView == null) {
            return
        }

        if (image == null) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            imageView.setImageDrawable(image)
        }
    }

    /**
     * When the view has been shown, reports the impression to the Google ad; when tracking
     * finishes, untracks the container.
     */
    class NativeAdImpressionListener(
        private val ad: BaseNativeAd,
        private val container: NativeAdContainer
    ) : ViewVisibilityTracker.ViewVisibilityListener {
        override fun onViewShown() {
            ad.trackImpression()
        }

        override fun onViewTrackingFinished() {
            ViewVisibilityTracker.untrack(container)
        }
    }

    /**
     * Same flow as NativeAdImpressionListener, for Adivery ads.
     */
    class AdiveryImpressionListener(
        private val ad: AdiveryNativeAd,
        private val container: NativeAdContainer
    ) : ViewVisibilityTracker.ViewVisibilityListener {
        override fun onViewShown() {
            ad.trackImpression()
        }

        override fun onViewTrackingFinished() {
            ViewVisibilityTracker.untrack(container)
        }
    }
}
