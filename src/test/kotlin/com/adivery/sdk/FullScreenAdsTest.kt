/*
 * Runs interstitial and rewarded ads through load, show, click and close with the ADIVERY network.
 * It checks listener events, server hits, impression caps and listener management. show from
 * AdsHarness starts the ad's AdActivity, and each test then drives it through its views, its
 * script interface or its lifecycle and waits for the matching event.
 */
package com.adivery.sdk

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.VideoView
import com.adivery.sdk.networks.adivery.AdSandbox
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

class FullScreenAdsTest : AdsHarness() {
    /**
     * Calls the close method that the sandbox exposes to page script under the name adivery,
     * reaching it by reflection as the page would reach it through its bridge.
     */
    private fun closeFromTheAd(sandbox: AdSandbox) {
        val script = shadowOf(sandbox).getJavascriptInterface("adivery")
        script.javaClass.getDeclaredMethod("close").apply { isAccessible = true }.invoke(script)
    }

    @Test
    fun anInterstitialLoadsShowsIsClickedAndCloses() {
        val placementListener = RecordingListener()
        ads.setPlacementListener("inter", placementListener)
        ads.loadInterstitial(app, "inter")
        awaitEvent("interstitialLoaded:inter")
        // The placement listener hears the load as well as the global one.
        assertEquals(listOf("interstitialLoaded:inter"), placementListener.events)
        assertTrue(ads.isAdReady("inter"))
        assertEquals(1, server.hits("fill").size)

        val activity = show("inter")
        val sandbox = sandboxOf(activity)
        assertTrue(shadowOf(sandbox).lastLoadDataWithBaseURL.data.contains("INTERSTITIAL ad for inter"))
        awaitEvent("interstitialShown:inter")
        await("the impression hit") { server.hits("impression").size == 1 }

        sandbox.onClick()
        awaitEvent("interstitialClicked:inter")
        val landing = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, landing.action)
        assertEquals("https://landing.example/inter", landing.dataString)
        await("the click hit") { server.hits("click").size == 1 }

        closeFromTheAd(sandbox)
        await("the activity finishing") { activity.get().isFinishing }
        // The closed event is expected only after the activity is destroyed, so the lifecycle is
        // run to its end.
        activity.pause().stop().destroy()
        awaitEvent("interstitialClosed:inter")
        // The shown ad is followed by the next one.
        assertEquals(listOf("interstitialShown:inter", "interstitialClicked:inter", "interstitialClosed:inter"),
            placementListener.events.filter { it != "interstitialLoaded:inter" })
    }

    @Test
    fun anHtmlAdGetsItsFetchedFileFromTheStore() {
        ads.loadInterstitial(app, "inter")
        awaitEvent("interstitialLoaded:inter")
        val sandbox = sandboxOf(show("inter"))
        val image = Uri.parse("${server.url}/assets/image.png")
        // Every method of this proxy answers with the image Uri; the interception is expected to
        // serve the fetched file as image/png.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> image }
        val file = shadowOf(sandbox).webViewClient.shouldInterceptRequest(sandbox, request as WebResourceRequest)
        assertEquals("image/png", file?.mimeType)
    }

    @Test
    fun aRewardedVideoWatchedToTheEndRewards() {
        server.videoPlacements += "reward"
        ads.loadRewarded(app, "reward")
        awaitEvent("rewardedLoaded:reward")
        val activity = show("reward")
        // The content's first child is a FrameLayout with the VideoView at its head.
        val video = (activity.get().findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout).getChildAt(0) as VideoView
        assertEquals("${server.url}/assets/video.mp4", shadowOf(video).videoURIString)
        awaitEvent("rewardedShown:reward")
        // Finishing the video is expected to replace the player with an AdSandbox.
        shadowOf(video).onCompletionListener.onCompletion(null)
        assertTrue(activity.get().findViewById<FrameLayout>(android.R.id.content).getChildAt(0) is AdSandbox)
        activity.get().onBackPressed()
        activity.pause().stop().destroy()
        awaitEvent("rewardedClosed:reward:true")
        await("the complete hit") { server.hits("complete").size == 1 }
    }

    @Test
    fun aRewardedVideoLeftEarlyDoesNotReward() {
        server.videoPlacements += "reward"
        ads.loadRewarded(app, "reward")
        awaitEvent("rewardedLoaded:reward")
        val activity = show("reward")
        activity.get().onBackPressed()
        activity.pause().stop().destroy()
        awaitEvent("rewardedClosed:reward:false")
        // Gives a late complete hit time to arrive before asserting there was none.
        Thread.sleep(200)
        assertTrue(server.hits("complete").isEmpty())
    }

    @Test
    fun theImpressionCapStopsAShow() {
        // The cap allows one impression of capped per 3600-second period.
        server.networks = JSONArray().put(JSONObject().put("id", "ADIVERY").put("vast_url", "${server.url}/vast")
            .put("impression_caps", JSONArray().put(JSONObject().put("placement_id", "capped").put("count", 1).put("period_seconds", 3600))))
        ads.loadInterstitial(app, "capped")
        awaitEvent("interstitialLoaded:capped")
        show("capped").pause().stop().destroy()
        awaitEvent("interstitialShown:capped")
        // After the first show a next ad is loaded, and showing it is refused with the cap message
        // and no activity.
        await("the next ad") { ads.isAdReady("capped") }
        ads.dismissAd("capped")
        awaitEvent("log:capped:Impression cap exceeded")
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun listenersCanBeAddedOnceRemovedAndReplaced() {
        val other = RecordingListener()
        // Adding or removing returns false when the listener is already there or already gone.
        assertTrue(ads.addListener(other))
        assertFalse(ads.addListener(other))
        assertTrue(ads.removeListener(other))
        assertFalse(ads.removeListener(other))
        val first = RecordingListener()
        val second = RecordingListener()
        ads.setPlacementListener("p", first)
        // A second placement listener replaces the first, and the global listener other has
        // already been removed.
        ads.setPlacementListener("p", second)
        ads.loadRewarded(app, "p")
        awaitEvent("rewardedLoaded:p")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("rewardedLoaded:p"), second.events)
        assertTrue(first.events.isEmpty() && other.events.isEmpty())
        // With the placement listener removed, the shown event reaches only the global listener.
        ads.removePlacementListener("p")
        show("p")
        awaitEvent("rewardedShown:p")
        assertEquals(listOf("rewardedLoaded:p"), second.events)
    }

    @Test
    fun preloadLoadsAPlacementOnlyOnce() {
        ads.preloadInterstitial(app, "pre")
        ads.preloadInterstitial(app, "pre")
        awaitEvent("interstitialLoaded:pre")
        // Gives a second request time to appear before the requests are counted.
        Thread.sleep(300)
        assertEquals(1, server.requests("/ad").size)
    }
}
