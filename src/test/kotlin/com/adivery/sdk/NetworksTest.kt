/*
 * Runs rewarded ads through the APPLOVIN and VUNGLE networks and reads the advertising id through
 * a bound service. serve sets a network's entry both in the start config and in one placement's
 * answer, and appLovin and vungle fill in those entries. resetStandIns puts the MaxRewardedAd and
 * Vungle switches back after each test, since they are set on the classes and would carry over.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Parcel
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.vungle.warren.Vungle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NetworksTest : AdsHarness() {
    /**
     * Lazy, so only tests that use an activity build one.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * By default the start entry is a separate copy of the placement's entry, made by reparsing
     * its JSON.
     */
    private fun serve(placement: String, network: JSONObject, start: JSONObject = JSONObject(network.toString()), testMode: Boolean = false) {
        server.networks = JSONArray().put(start)
        server.testMode = testMode
        server.placementNetworks[placement] = JSONArray().put(network)
    }

    private fun appLovin(placement: String) = serve(placement,
        JSONObject().put("id", "APPLOVIN").put("ad_unit_id", "unit-$placement"), JSONObject().put("id", "APPLOVIN").put("sdk_key", "key-1"))

    private fun vungle(placement: String, testMode: Boolean = false) = serve(placement,
        JSONObject().put("id", "VUNGLE").put("placement_id", "vungle-$placement"), JSONObject().put("id", "VUNGLE").put("app_id", "app-v"), testMode)

    @After
    fun resetStandIns() {
        MaxRewardedAd.watchToEnd = true
        MaxRewardedAd.failingAdUnits.clear()
        Vungle.watchToEnd = true
    }

    @Test
    fun anAppLovinRewardedAdShowsAndClosesRewarded() {
        appLovin("lovin")
        ads.loadRewarded(activity, "lovin")
        awaitEvent("rewardedLoaded:lovin")
        assertEquals(1, server.hits("fill").size)
        ads.dismissAd("lovin")
        awaitEvent("rewardedShown:lovin")
        awaitEvent("rewardedClosed:lovin:true")
        await("the complete hit") { server.hits("complete").size == 1 }
    }

    @Test
    fun aShownAdOfATwoNetworkRaceIsShownAndRewardedOnce() {
        server.networks = JSONArray().put(JSONObject().put("id", "APPLOVIN").put("sdk_key", "key-1"))
            .put(JSONObject().put("id", "VUNGLE").put("app_id", "app-v"))
        server.placementNetworks["both"] = JSONArray().put(JSONObject().put("id", "APPLOVIN").put("ad_unit_id", "unit-both"))
            .put(JSONObject().put("id", "VUNGLE").put("placement_id", "vungle-both"))
        ads.loadRewarded(activity, "both")
        // Both networks are expected to report a load before the show.
        await("both networks' ads") { listener.events.count { it == "rewardedLoaded:both" } == 2 }
        // Later loads of this ad unit fail, so the reload after the show fails too.
        MaxRewardedAd.failingAdUnits += "unit-both"
        ads.dismissAd("both")
        awaitEvent("rewardedClosed:both:true")
        awaitEvent("log:both:APPLOVIN load failed: AppLovin load failed: No fill for unit-both")
        // After that failure nothing is ready, so the next dismissAd shows nothing and the closed
        // event stays single.
        assertFalse(ads.isAdReady("both"))
        ads.dismissAd("both")
        await("the complete hit") { server.hits("complete").size == 1 }
        assertEquals(1, listener.events.count { it.startsWith("rewardedClosed") })
    }

    @Test
    fun anAppLovinAdLeftEarlyClosesUnrewarded() {
        appLovin("lovin")
        MaxRewardedAd.watchToEnd = false
        ads.loadRewarded(activity, "lovin")
        awaitEvent("rewardedLoaded:lovin")
        ads.dismissAd("lovin")
        awaitEvent("rewardedClosed:lovin:false")
    }

    @Test
    fun appLovinLoadsNothingWithoutAnActivity() {
        appLovin("lovin")
        // An application context instead of an activity: the network starts and the request is
        // made, yet no listener event is expected.
        ads.loadRewarded(app, "lovin")
        await("the network started") { adivery.getNetwork("APPLOVIN") != null && server.requests("/ad").isNotEmpty() }
        Thread.sleep(300)
        await("the main thread idle") { true }
        assertTrue(listener.events.isEmpty())
    }

    @Test
    fun appLovinWithoutAnSdkKeyFailsTheLoad() {
        // The start entry copies the placement entry, so it has no sdk_key and the network never
        // initializes.
        serve("lovin", JSONObject().put("id", "APPLOVIN").put("ad_unit_id", "unit-lovin"))
        ads.loadRewarded(activity, "lovin")
        awaitEvent("log:lovin:APPLOVIN load failed: AppLovin is not initialized")
        await("the no_fill hit") { server.hits("no_fill").size == 1 }
        assertFalse(AppLovinPrivacySettings.hasUserConsent)
    }

    @Test
    fun aVungleRewardedAdPlaysAndClosesRewarded() {
        // The start config is served in test mode.
        vungle("vung", testMode = true)
        ads.loadRewarded(app, "vung")
        awaitEvent("rewardedLoaded:vung")
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.getConsentStatus())
        ads.dismissAd("vung")
        awaitEvent("rewardedShown:vung")
        awaitEvent("rewardedClosed:vung:true")
        // Once played, the placement is expected to have no ad left to play.
        assertFalse(Vungle.canPlayAd("vungle-vung"))
    }

    @Test
    fun vungleWithoutAPlacementIdFailsTheLoad() {
        serve("bare", JSONObject().put("id", "VUNGLE"), JSONObject().put("id", "VUNGLE").put("app_id", "app-v"))
        ads.loadRewarded(app, "bare")
        // The missing key surfaces as the JSON library's own message.
        awaitEvent("log:bare:No value for placement_id")
    }

    @Test
    fun theAdvertisingIdIsReadFromPlayServicesBinder() {
        val descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"
        // After checking the interface token, answers transaction code 1 with the id string, and
        // any other code with 1 when the request's int is 1, else with 0.
        val service = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface(descriptor)
                reply!!.writeNoException()
                if (code == 1) reply.writeString("ad-id-77") else reply.writeInt(if (data.readInt() == 1) 1 else 0)
                return true
            }
        }
        val intent = Intent(AD_ID_SERVICE).setPackage("com.google.android.gms")
        // Routes a bind of the service intent to this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName("com.google.android.gms", "AdIdService"), service)
        // The fetch runs on its own thread while await keeps the main looper running.
        val fetch = Thread { AdvertisingId.fetchAdvertisingInfo(app) }
        fetch.start()
        await("the fetch") { !fetch.isAlive }
        assertEquals("ad-id-77", AdvertisingId.getId())
        assertTrue(AdvertisingId.getOrCreateInstance().limitAdTracking)
    }

    @Test
    fun anUnboundAdvertisingIdServiceLeavesTheIdUnset() {
        shadowOf(app).declareActionUnbindable(AD_ID_SERVICE)
        // Clears an id that an earlier fetch may have left on the shared instance.
        AdvertisingId.getOrCreateInstance().advertisingId = null
        AdvertisingId.fetchAdvertisingInfo(app)
        assertNull(AdvertisingId.getId())
    }
}
