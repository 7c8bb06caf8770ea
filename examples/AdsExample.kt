import android.app.Application
import android.os.Looper
import com.adivery.sdk.AdListener
import com.adivery.sdk.Adivery
import com.adivery.sdk.networks.adivery.AdActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AdServer

/** Plays the Android app that calls the ads part, against the ad server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdsExample {
    private val heard = mutableListOf<String>()
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun waitFor(event: String) {
        while (heard.none { it.startsWith(event) }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Android's part: the activity the SDK starts is created, shown, and left with back. */
    private fun runStartedActivity() {
        while (shadowOf(app).peekNextStartedActivity() == null) shadowOf(Looper.getMainLooper()).idle()
        val activity = Robolectric.buildActivity(AdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        activity.get().onBackPressed()
        activity.pause().stop().destroy()
    }

    @Test
    fun run() {
        val server = AdServer()
        server.start()
        server.refused["retired_placement"] = "This placement is no longer active"
        System.setProperty("com.adivery.sdk.server.url", server.url)

        val adivery = Adivery(app, "example-app")
        val ads = adivery.adManager
        ads.addListener(object : AdListener() {
            override fun onInterstitialAdLoaded(placementId: String) = hear("interstitial loaded: $placementId")
            override fun onInterstitialAdShown(placementId: String) = hear("interstitial shown: $placementId")
            override fun onInterstitialAdClosed(placementId: String) = hear("interstitial closed: $placementId")
            override fun onRewardedAdLoaded(placementId: String) = hear("rewarded loaded: $placementId")
            override fun onRewardedAdShown(placementId: String) = hear("rewarded shown: $placementId")
            override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) = hear("rewarded closed: $placementId, rewarded $isRewarded")
            override fun log(placementId: String, message: String) = hear("failed: $placementId: $message")
        })

        ads.loadInterstitial(app, "level_end")
        waitFor("interstitial loaded")
        println("interstitial ready: ${ads.isAdReady("level_end")}")
        ads.dismissAd("level_end")
        runStartedActivity()
        waitFor("interstitial closed")

        ads.loadRewarded(app, "extra_life")
        waitFor("rewarded loaded")
        println("rewarded ready: ${ads.isAdReady("extra_life")}")
        ads.dismissAd("extra_life")
        runStartedActivity()
        waitFor("rewarded closed")

        ads.loadInterstitial(app, "retired_placement")
        waitFor("failed")
        server.stop()
    }

    private fun hear(event: String) {
        heard += event
        println("app heard $event")
    }
}
