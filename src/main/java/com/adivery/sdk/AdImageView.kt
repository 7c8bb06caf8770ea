/*
 * A FrameLayout slot that holds one view at a time. Each create method builds a fresh view for the
 * ad's content, replaces whatever was shown, fills the slot with it, and returns it.
 */
package com.adivery.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.MediaView

/** The native layout's image slot: it shows the ad's image, or an AdMob ad's media view. */
class AdImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun createMediaView(mediaContent: MediaContent?): MediaView? = MediaView(context).also {
        it.mediaContent = mediaContent
        show(it)
    }

    fun createImageView(image: Drawable?): View? = ImageView(context).also {
        it.setImageDrawable(image)
        show(it)
    }

    private fun show(view: View) {
        // Clears the previous child so that repeated binds do not stack views.
        removeAllViews()
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
