/*
 * Loads banner and native ads from the local AdServer and checks how they are sized, bound into
 * views, counted and torn down. Banner and native callbacks write into the RecordingListener's
 * event list, so awaitEvent sees every kind of event in one place. bannerOf loads one banner and
 * returns its sandbox's layout params. nativeScreen builds an activity whose NativeAdContainer
 * holds a layout with every adivery_ view id, and the native tests load into it and inspect it.
 */
package com.adivery.sdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.adivery.sdk.networks.adivery.AdSandbox
import com.google.android.gms.ads.nativead.NativeAdView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class BannerAndNativeTest : AdsHarness() {
    /**
     * Banner and native callbacks append here, into the listener's list, so awaitEvent can wait on
     * them too.
     */
    private val heard get() = listener.events
    /**
     * Copy-on-write, because the load callback and the polling test thread both touch it.
     */
    private val banners = CopyOnWriteArrayList<View>()
    private val bannerCallback = object : BannerCallback() {
        override fun onAdLoaded(adView: View) { banners += adView }
        override fun onAdLoadFailed(reason: String) { heard += "bannerFailed:$reason" }
        override fun onAdClicked() { heard += "bannerClicked" }
        override fun onAdShowFailed(reason: String) {}
    }
    private val nativeCallback = object : AbstractAdCallback() {
        override fun onAdLoaded(ad: BaseAd) { heard += "nativeLoaded" }
        override fun onAdShown() { heard += "nativeShown" }
        override fun onAdLoadFailed(reason: String) { heard += "nativeFailed:$reason" }
    }

    /**
     * Clears earlier banners first, so single() fails if one load yields more than one view.
     */
    private fun bannerOf(size: BannerSize): FrameLayout.LayoutParams {
        banners.clear()
        ads.loadBanner(app, "banner", size, bannerCallback, false)
        await("a banner") { banners.isNotEmpty() }
        // The loaded view is a FrameLayout whose first child is the AdSandbox that carries the
        // size.
        val sandbox = (banners.single() as FrameLayout).getChildAt(0) as AdSandbox
        return sandbox.layoutParams as FrameLayout.LayoutParams
    }

    /**
     * Truncates the SDK's float conversion to whole pixels, to compare it with layout params.
     */
    private fun dp(value: Int) = DeviceUtils.dpToPx(value, app).toInt()

    @Test
    fun aBannerIsSizedFromItsBannerSize() {
        // MATCH_PARENT is expected to become the full display width in pixels, and WRAP_CONTENT a
        // 50dp height on the default screen.
        val full = bannerOf(BannerSize(MATCH_PARENT, WRAP_CONTENT))
        assertEquals(app.resources.displayMetrics.widthPixels, full.width)
        assertEquals(dp(50), full.height)
        val fixed = bannerOf(BannerSize(300, 250))
        assertEquals(dp(300), fixed.width)
        assertEquals(dp(250), fixed.height)
        // Each banner load is expected to report one fill hit, two in all.
        assertEquals(2, server.hits("fill").size)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun aTallScreenGetsATallerBanner() {
        // A 411 by 891 dp screen is expected to give a WRAP_CONTENT banner 90dp instead of 50dp.
        assertEquals(dp(90), bannerOf(BannerSize(320, WRAP_CONTENT)).height)
    }

    @Test
    fun aFailedBannerReachesItsCallback() {
        server.refused["banner"] = "No banner today"
        ads.loadBanner(app, "banner", BannerSize(320, 50), bannerCallback, false)
        awaitEvent("bannerFailed:No banner today")
    }

    private class Screen(val activity: Activity, val container: NativeAdContainer, val layout: LinearLayout)

    /**
     * Builds one activity with headline, description, advertiser, call-to-action, icon and image
     * views under their adivery_ ids, wraps them in a NativeAdContainer and gives the window
     * focus.
     */
    private fun nativeScreen(): Screen {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val layout = LinearLayout(activity)
        layout.addView(TextView(activity).apply { id = R.id.adivery_headline })
        layout.addView(TextView(activity).apply { id = R.id.adivery_description })
        layout.addView(TextView(activity).apply { id = R.id.adivery_advertiser })
        layout.addView(Button(activity).apply { id = R.id.adivery_call_to_action })
        layout.addView(ImageView(activity).apply { id = R.id.adivery_icon })
        /**
         * The image slot is an AdImageView, into which the bound ad later puts an ImageView.
         */
        layout.addView(AdImageView(activity).apply { id = R.id.adivery_image })
        val container = NativeAdContainer(activity)
        container.setNativeAdLayout(layout)
        activity.setContentView(container)
        controller.windowFocusChanged(true)
        return Screen(activity, container, layout)
    }

    private fun <T : View> Screen.view(id: Int) = layout.findViewById<T>(id)

    @Test
    fun aNativeAdIsBoundIntoTheContainerAndItsButtonClicks() {
        val screen = nativeScreen()
        ads.loadNative(screen.activity, "native", nativeCallback, screen.container, 0, false)
        await("the ad bound") { screen.view<TextView>(R.id.adivery_headline).text == "Ad for native" }
        assertTrue("nativeLoaded" in listener.events)
        assertEquals("A native ad for native", screen.view<TextView>(R.id.adivery_description).text)
        assertEquals("Stand-in advertiser", screen.view<TextView>(R.id.adivery_advertiser).text)
        assertEquals("Open", screen.view<Button>(R.id.adivery_call_to_action).text)
        assertNotNull(screen.view<ImageView>(R.id.adivery_icon).drawable)
        assertTrue(screen.view<AdImageView>(R.id.adivery_image).getChildAt(0) is ImageView)

        // Clicking the call-to-action is expected both to start a view of the landing page and to
        // send a click hit.
        screen.view<Button>(R.id.adivery_call_to_action).performClick()
        assertEquals("https://landing.example/native", shadowOf(app).nextStartedActivity.dataString)
        await("the click hit") { server.hits("click").size == 1 }
    }

    @Test
    fun aSecondLoadOfAPlacementOnScreenIsAnswered() {
        val first = nativeScreen()
        ads.loadNative(first.activity, "feed", nativeCallback, first.container, 0, false)
        await("the first ad bound") { first.view<TextView>(R.id.adivery_headline).text == "Ad for feed" }
        val second = nativeScreen()
        ads.loadNative(second.activity, "feed", nativeCallback, second.container, 0, false)
        await("the second ad bound") { second.view<TextView>(R.id.adivery_headline).text == "Ad for feed" }
    }

    @Test
    fun aNativeAdWithoutItsOptionalFieldsHidesTheirViews() {
        // The server answers this placement without the optional fields.
        server.bareNativePlacements += "bare"
        val screen = nativeScreen()
        ads.loadNative(screen.activity, "bare", nativeCallback, screen.container, 0, false)
        await("the ad bound") { screen.view<TextView>(R.id.adivery_headline).text == "Ad for bare" }
        // A missing description and advertiser are hidden, not left showing empty text.
        assertEquals(View.GONE, screen.view<TextView>(R.id.adivery_description).visibility)
        assertEquals(View.GONE, screen.view<TextView>(R.id.adivery_advertiser).visibility)
    }

    @Test
    fun aLayoutWithoutTheRequiredViewsIsRefused() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val layout = LinearLayout(activity).apply { addView(TextView(activity).apply { id = R.id.adivery_headline }) }
        // The layout has only a headline; the first complaint expected names the call-to-action
        // view.
        val error = runCatching { NativeAdContainer(activity).setNativeAdLayout(layout) }.exceptionOrNull()
        assertEquals("You must provide adivery_call_to_action in native ad layout.", error?.message)
    }

    @Test
    fun anImpressionCountsOnceAfterASecondInSight() {
        val screen = nativeScreen()
        ads.loadNative(screen.activity, "native", nativeCallback, screen.container, 0, false)
        await("the ad bound") { screen.container.nativeAd != null }
        val looper = shadowOf(Looper.getMainLooper())
        // Half a second in sight is too soon. At 1.2 seconds the impression counts once, and a
        // refresh followed by another 1.5 seconds adds none.
        looper.idleFor(Duration.ofMillis(500))
        assertTrue("nativeShown" !in listener.events)
        looper.idleFor(Duration.ofMillis(700))
        assertEquals(1, listener.events.count { it == "nativeShown" })
        await("the impression hit") { server.hits("impression").size == 1 }
        screen.container.refreshAd()
        looper.idleFor(Duration.ofMillis(1500))
        assertEquals(1, listener.events.count { it == "nativeShown" })
    }

    @Test
    fun aHiddenContainerCountsNoImpression() {
        val screen = nativeScreen()
        // A fully transparent container counts as out of sight, so two seconds pass with no
        // impression.
        screen.container.alpha = 0f
        ads.loadNative(screen.activity, "native", nativeCallback, screen.container, 0, false)
        await("the ad bound") { screen.container.nativeAd != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertTrue("nativeShown" !in listener.events)
    }

    @Test
    fun detachingStopsTheAdAndReattachingRestoresItsButton() {
        val screen = nativeScreen()
        ads.loadNative(screen.activity, "native", nativeCallback, screen.container, 0, false)
        await("the ad bound") { screen.container.nativeAd != null }
        val parent = screen.container.parent as FrameLayout
        // Removing the container from its parent detaches it: the button loses its listener and
        // the placement leaves the network. Adding it back restores the listener.
        parent.removeView(screen.container)
        val button = screen.view<Button>(R.id.adivery_call_to_action)
        assertTrue(!button.hasOnClickListeners())
        assertTrue(adivery.getNetwork("ADIVERY")!!.findPlacement("native") == null)
        parent.addView(screen.container)
        assertTrue(button.hasOnClickListeners())
    }

    @Test
    fun anAdMobNativeAdIsBoundIntoANativeAdView() {
        // The start config lists only the ADMOB network, and this placement's answer names ad unit
        // unit-7, whose headline the bound ad shows.
        server.networks = JSONArray().put(JSONObject().put("id", "ADMOB"))
        server.placementNetworks["admob"] = JSONArray().put(JSONObject().put("id", "ADMOB").put("ad_unit_id", "unit-7"))
        val screen = nativeScreen()
        ads.loadNative(screen.activity, "admob", nativeCallback, screen.container, 0, false)
        await("the ad bound") { screen.view<TextView>(R.id.adivery_headline).text == "Ad of unit-7" }
        // The container is expected to hold exactly one NativeAdView, which reuses the layout's
        // headline view.
        val adView = (0 until screen.container.childCount).map { screen.container.getChildAt(it) }.filterIsInstance<NativeAdView>().single()
        assertEquals(screen.view<TextView>(R.id.adivery_headline), adView.headlineView)
        assertNotNull(adView.mediaView)
        assertNotNull(adView.nativeAd)
        // The ADMOB ad counts its impression after the same time in sight as the other native ads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals(1, listener.events.count { it == "nativeShown" })
    }
}
