/*
 * Runs the ads SDK end to end under Robolectric against the local AdServer. The test points the
 * SDK at that server, registers a listener that turns each SDK event into one line in heard, and
 * then works through a series of ads: an interstitial, a rewarded ad, a placement the server
 * refuses, a banner, a native ad, and finally rewarded ads from two more configured networks.
 * After each step the test blocks in waitFor until the matching event line has arrived. When the
 * SDK starts AdActivity, runStartedActivity builds that activity from the recorded intent and
 * drives it to its end, because Robolectric records started activities but does not launch them.
 */
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.adivery.sdk.AbstractAdCallback
import com.adivery.sdk.AdImageView
import com.adivery.sdk.AdListener
import com.adivery.sdk.AdManager
import com.adivery.sdk.Adivery
import com.adivery.sdk.AdiveryNativeAd
import com.adivery.sdk.BannerCallback
import com.adivery.sdk.BannerSize
import com.adivery.sdk.BaseAd
import com.adivery.sdk.NativeAdContainer
import com.adivery.sdk.R
import com.adivery.sdk.networks.adivery.AdActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AdServer
import java.time.Duration

/** Plays the Android app that calls the ads part, against the ad server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdsExample {
    /**
     * Lines are appended in arrival order and never cleared. Since waitFor matches by prefix,
     * later waits must name something new: the other-networks step includes the placement id so
     * that "rewarded loaded: extra_life" does not satisfy it.
     */
    private val heard = mutableListOf<String>()
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * There is no time limit, so the loop ends only when a matching event has been heard. Each
     * turn moves the paused main looper's clock on by 20 ms, which runs callbacks posted there. It
     * also sleeps 20 ms of real time so that background threads, such as network requests, can
     * progress.
     */
    private fun waitFor(event: String) {
        while (heard.none { it.startsWith(event) }) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Android's part: the activity the SDK starts is created, shown, and left with back. */
    private fun runStartedActivity() {
        // Spins the main looper until the SDK's startActivity call has been recorded by the shadow
        // application.
        while (shadowOf(app).peekNextStartedActivity() == null) shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity consumes the recorded intent, so the next call waits for a fresh
        // start. setup takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(AdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Leaving with back goes through the controller's onBackPressed, whose default finishes
        // the activity the way a user would.
        activity.get().onBackPressed()
        // Destroying the activity reaches the controllers' onDestroy, where the close callback
        // (with its completed or rewarded flag) is reported.
        activity.pause().stop().destroy()
    }

    @Test
    fun run() {
        // This device has no Play services, so its advertising id service can't be bound.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        val server = AdServer()
        server.start()
        // The server refuses this placement, so its load later ends in the listener's log
        // callback, which hear records as "failed: retired_placement: …".
        server.refused["retired_placement"] = "This placement is no longer active"
        // Must be set before Adivery is constructed, because the constructor already queues the
        // installation request and AdRequestUrls reads this property on every request.
        System.setProperty("com.adivery.sdk.server.url", server.url)

        // Constructing Adivery starts the advertising id fetch and the installation request in the
        // background.
        val adivery = Adivery(app, "example-app")
        val ads = adivery.adManager
        ads.addListener(object : AdListener() {
            override fun onInterstitialAdLoaded(placementId: String) = hear("interstitial loaded: $placementId")
            override fun onInterstitialAdShown(placementId: String) = hear("interstitial shown: $placementId")
            override fun onInterstitialAdClosed(placementId: String) = hear("interstitial closed: $placementId")
            override fun onRewardedAdLoaded(placementId: String) = hear("rewarded loaded: $placementId")
            override fun onRewardedAdShown(placementId: String) = hear("rewarded shown: $placementId")
            // The rewarded close carries isRewarded, so the heard line shows whether the reward
            // was earned.
            override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) = hear("rewarded closed: $placementId, rewarded $isRewarded")
            override fun log(placementId: String, message: String) = hear("failed: $placementId: $message")
        })

        ads.loadInterstitial(app, "level_end")
        waitFor("interstitial loaded")
        println("interstitial ready: ${ads.isAdReady("level_end")}")
        // This call is followed by waiting for a started activity, so in this flow it leads to
        // AdActivity being started.
        ads.dismissAd("level_end")
        runStartedActivity()
        waitFor("interstitial closed")

        ads.loadRewarded(app, "extra_life")
        waitFor("rewarded loaded")
        println("rewarded ready: ${ads.isAdReady("extra_life")}")
        ads.dismissAd("extra_life")
        runStartedActivity()
        waitFor("rewarded closed")

        // The third full-screen load targets the refused placement; waitFor("failed") matches the
        // first log line.
        ads.loadInterstitial(app, "retired_placement")
        waitFor("failed")

        // The server is stopped only after both of the later steps, since both still make
        // requests.
        showBannerAndNative(ads)
        rewardedFromOtherNetworks(server)
        server.stop()
    }

    /**
     * Loads a banner into a plain activity, then a native ad bound into an app-built layout. The
     * test waits for each result and prints what the layout ends up showing.
     */
    private fun showBannerAndNative(ads: AdManager) {
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = screen.get()
        ads.loadBanner(activity, "home_banner", BannerSize(MATCH_PARENT, WRAP_CONTENT), object : BannerCallback() {
            override fun onAdLoaded(adView: View) {
                // The cast assumes the loaded view is a ViewGroup with at least one child. The
                // child's layout size is reported in px.
                val banner = (adView as ViewGroup).getChildAt(0)
                hear("banner loaded: ${banner.javaClass.simpleName} ${banner.layoutParams.width}x${banner.layoutParams.height} px")
            }
            override fun onAdLoadFailed(reason: String) = hear("banner failed: $reason")
            override fun onAdClicked() = hear("banner clicked")
            override fun onAdShowFailed(reason: String) = hear("banner show failed: $reason")
        }, false)
        // Matches any banner event, so a load failure also ends the wait.
        waitFor("banner")

        // The app's native layout, with the six ids the container looks up.
        val layout = LinearLayout(activity)
        layout.addView(TextView(activity).apply { id = R.id.adivery_headline })
        layout.addView(TextView(activity).apply { id = R.id.adivery_description })
        layout.addView(TextView(activity).apply { id = R.id.adivery_advertiser })
        layout.addView(Button(activity).apply { id = R.id.adivery_call_to_action })
        layout.addView(ImageView(activity).apply { id = R.id.adivery_icon })
        // The image slot is an AdImageView, which can hold either a plain ImageView or a Google
        // Mobile Ads MediaView.
        layout.addView(AdImageView(activity).apply { id = R.id.adivery_image })
        val container = NativeAdContainer(activity)
        container.setNativeAdLayout(layout)
        activity.setContentView(container)
        // Gives the activity window focus, as on a real screen, before the native load.
        screen.windowFocusChanged(true)
        ads.loadNative(activity, "feed_native", object : AbstractAdCallback() {
            override fun onAdLoaded(ad: BaseAd) = hear("native loaded: ${(ad as AdiveryNativeAd).headline}")
            override fun onAdShown() = hear("native impression tracked")
        }, container, 0, false)
        // The load and the impression are separate events, so the test waits for each one.
        waitFor("native loaded")
        waitFor("native impression")
        // Reading the texts back from the app's own views shows what the container bound into the
        // layout.
        val headline = layout.findViewById<TextView>(R.id.adivery_headline).text
        val button = layout.findViewById<Button>(R.id.adivery_call_to_action).text
        println("container shows: $headline [$button]")
    }

    private fun rewardedFromOtherNetworks(server: AdServer) {
        // These server settings are made before the new Adivery below is constructed, because that
        // constructor's installation request returns them. startNetworks then starts only ids that
        // have an adapter whose SDK is available.
        server.networks = JSONArray()
            .put(JSONObject().put("id", "APPLOVIN").put("sdk_key", "example-sdk-key"))
            .put(JSONObject().put("id", "VUNGLE").put("app_id", "example-vungle-app"))
        // Each placement is mapped to exactly one network with that network's own params.
        server.placementNetworks["applovin_reward"] = JSONArray().put(JSONObject().put("id", "APPLOVIN").put("ad_unit_id", "example-unit"))
        server.placementNetworks["vungle_reward"] = JSONArray().put(JSONObject().put("id", "VUNGLE").put("placement_id", "example-placement"))
        // A new launch, whose installation lists these networks.
        val ads = Adivery(app, "example-app").adManager
        // This is the second AdManager's own listener. It writes into the same heard list, so its
        // waits include the placement id.
        ads.addListener(object : AdListener() {
            override fun onRewardedAdLoaded(placementId: String) = hear("rewarded loaded: $placementId")
            override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) = hear("rewarded closed: $placementId, rewarded $isRewarded")
            override fun log(placementId: String, message: String) = hear("failed: $placementId: $message")
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each placement is loaded and then dismissed in turn, and its close is awaited before the
        // next placement starts.
        for (placement in listOf("applovin_reward", "vungle_reward")) {
            ads.loadRewarded(activity, placement)
            waitFor("rewarded loaded: $placement")
            ads.dismissAd(placement)
            waitFor("rewarded closed: $placement")
        }
    }

    /**
     * Records the event for waitFor and echoes it to the test output.
     */
    private fun hear(event: String) {
        heard += event
        println("app heard $event")
    }
}
