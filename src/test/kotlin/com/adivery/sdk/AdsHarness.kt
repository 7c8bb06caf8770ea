/*
 * Each test instance gets its own AdServer, started before the test with its URL published in a
 * system property, and an Adivery built lazily on first use with a RecordingListener attached.
 * Tests start SDK work and then poll with await, which keeps draining the main looper so callbacks
 * posted there can run. show and sandboxOf carry a ready full-screen ad into a live AdActivity and
 * its AdSandbox.
 */
package com.adivery.sdk

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import com.adivery.sdk.networks.adivery.AdActivity
import com.adivery.sdk.networks.adivery.AdSandbox
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.AdServer
import java.util.concurrent.CopyOnWriteArrayList

/** Records every event an AdListener hears, as "event:placement[:detail]". */
class RecordingListener : AdListener() {
    /**
     * A copy-on-write list lets callbacks append from any thread while await reads it.
     */
    val events = CopyOnWriteArrayList<String>()
    override fun onInterstitialAdLoaded(placementId: String) { events += "interstitialLoaded:$placementId" }
    override fun onInterstitialAdShown(placementId: String) { events += "interstitialShown:$placementId" }
    override fun onInterstitialAdClicked(placementId: String) { events += "interstitialClicked:$placementId" }
    override fun onInterstitialAdClosed(placementId: String) { events += "interstitialClosed:$placementId" }
    override fun onRewardedAdLoaded(placementId: String) { events += "rewardedLoaded:$placementId" }
    override fun onRewardedAdShown(placementId: String) { events += "rewardedShown:$placementId" }
    override fun onRewardedAdClicked(placementId: String) { events += "rewardedClicked:$placementId" }
    override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) { events += "rewardedClosed:$placementId:$isRewarded" }
    override fun log(placementId: String, message: String) { events += "log:$placementId:$message" }
}

const val AD_ID_SERVICE = "com.google.android.gms.ads.identifier.service.START"

/** Plays the app that calls the ads part, against the ad server stand-in; Robolectric plays Android. */
@RunWith(RobolectricTestRunner::class)
abstract class AdsHarness {
    val server = AdServer()
    val app: Application get() = RuntimeEnvironment.getApplication()
    val listener = RecordingListener()
    /**
     * Being lazy, the Adivery is built after startServer has set the URL property, unless a test
     * touches it sooner.
     */
    val adivery by lazy {
        // A device without Play services: its advertising id service can't be bound.
        shadowOf(app).declareActionUnbindable(AD_ID_SERVICE)
        Adivery(app, "app-1").also { it.adManager.addListener(listener) }
    }
    val ads get() = adivery.adManager

    @Before
    fun startServer() {
        server.start()
        System.setProperty("com.adivery.sdk.server.url", server.url)
        // Clears a fail rate that an earlier test may have raised, so requests here are not held
        // back by its backoff.
        AdRequestScheduler.okResponseReceived()
    }

    @After
    fun stopServer() = server.stop()

    /** Waits, running the main thread's tasks, until [condition] holds. */
    fun await(what: String, condition: () -> Boolean) {
        // The deadline is ten seconds from now; the error lists every event heard, to show what
        // came instead.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; heard ${listener.events}")
            // Runs the tasks waiting on the main looper so that posted callbacks can fire between
            // checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun awaitEvent(event: String) = await(event) { event in listener.events }

    /** Shows the ready ad as the app does, and opens the full-screen activity it starts. */
    internal fun show(placementId: String): ActivityController<AdActivity> {
        ads.dismissAd(placementId)
        // The activity start is not immediate, so the harness waits until the application records
        // it.
        await("the ad activity started") { shadowOf(app).peekNextStartedActivity() != null }
        val intent: Intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(AdActivity::class.java, intent).setup()
    }

    /**
     * The cast assumes the content view's first child is the AdSandbox; any other view fails here.
     */
    internal fun sandboxOf(controller: ActivityController<AdActivity>) =
        controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as AdSandbox
}
