/*
 * Sends ad requests to the local AdServer and checks the request fields, the exception each kind
 * of answer becomes, the fail-rate backoff in AdRequestScheduler and the message listeners hear on
 * a failed load. Tests steer the server through its maps and flags before each request.
 */
package com.adivery.sdk

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import server.StandInServer
import java.net.ServerSocket
import java.util.concurrent.ExecutionException

class AdRequestTest : AdsHarness() {
    /**
     * Returns what the block threw, taking the cause out of an ExecutionException so a failed
     * future and a direct call are checked alike.
     */
    private fun failure(block: () -> Unit): Throwable = try {
        block()
        // An AssertionError is not an Exception, so neither catch swallows it and a block that
        // succeeds fails the test.
        throw AssertionError("no failure")
    } catch (e: ExecutionException) {
        e.cause!!
    } catch (e: Exception) {
        e
    }

    @Test
    fun anAdRequestFollowsTheInstallation() {
        adivery.userId = "user-5"
        val response = AdRequestScheduler.requestAdAsync(app, adivery, "p1", "REWARDED", 1).get()
        assertEquals("ADIVERY", response.networks.single().networkId)
        assertTrue(response.networks.single().params.has("html"))
        assertEquals("app-1", JSONObject(server.requests("/installation").first().body).getString("app_id"))
        val request = JSONObject(server.requests("/ad").single().body)
        assertEquals("p1", request.getString("placement_id"))
        assertEquals("REWARDED", request.getString("placement_type"))
        assertEquals("PORTRAIT", request.getString("screen_orientation"))
        assertEquals("user-5", request.getString("user_id"))
    }

    @Test
    fun eachAnswerStatusHasItsError() {
        server.refused["closed"] = "Placement is disabled"
        val refusal = failure { AdRequest(app, "BANNER", "closed", null, 1).execute() }
        assertTrue(refusal is AdiveryException)
        assertEquals("Placement is disabled", refusal.message)
        server.failAds = true
        val serverError = failure { AdRequest(app, "BANNER", "any", null, 1).execute() }
        assertTrue(serverError is NetworkException)
        assertEquals("Internal error", serverError.message)
        // Port 0 gets a free port, and closing the socket leaves nothing listening there, so the
        // request is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = failure { JsonPostRequest("http://127.0.0.1:$closedPort/ad", JSONObject()).get() }
        assertTrue(unreachable is NetworkException)
        assertEquals("Network error", unreachable.message)
        // An image asset is not JSON, and that is expected to surface as AdiveryException, not
        // NetworkException.
        val notJson = failure { JsonPostRequest("${server.url}/assets/x.png", JSONObject()).get() }
        assertTrue(notJson is AdiveryException)
        assertEquals("Internal error", notJson.message)
    }

    @Test
    fun backoffGrowsWithFailuresUpToEightAndAGoodAnswerResetsIt() {
        // Ten failures would go past eight; the rate is expected to stop at eight.
        repeat(10) { AdRequestScheduler.updateFailRate() }
        assertEquals(8, AdRequestScheduler.failRate)
        AdRequestScheduler.okResponseReceived()
        // One failure after the reset is expected to hold even an empty executor task back for at
        // least two seconds.
        AdRequestScheduler.updateFailRate()
        val started = System.currentTimeMillis()
        AdRequestScheduler.executor.submit {}.get()
        assertTrue(System.currentTimeMillis() - started >= 2000)
        AdRequestScheduler.requestAdAsync(app, adivery, "p1", "BANNER", 1).get()
        assertEquals(0, AdRequestScheduler.failRate)
    }

    @Test
    fun aServerErrorWithoutABodyReachesTheListenersAsAnInternalError() {
        server.failAds = true
        // A 503 with an empty body must still reach listeners as the generic internal error.
        server.failAnswer = StandInServer.Response(503, "")
        ads.loadInterstitial(app, "any")
        awaitEvent("log:any:Internal error")
    }

    @Test
    fun aRefusedPlacementReachesTheListenersAsItsReason() {
        server.refused["closed"] = "Placement is disabled"
        ads.loadInterstitial(app, "closed")
        awaitEvent("log:closed:Placement is disabled")
    }

    @Test
    fun anAnswerWithNoNetworkOrOnlyUnknownOnesFindsNoAd() {
        server.placementNetworks["empty"] = JSONArray()
        server.placementNetworks["unknown"] = JSONArray().put(JSONObject().put("id", "OTHER"))
        ads.loadRewarded(app, "empty")
        ads.loadRewarded(app, "unknown")
        awaitEvent("log:empty:No Ad found to show")
        awaitEvent("log:unknown:No Ad found to show")
    }
}
