/*
 * Checks the cookie store, the pixel and orientation helpers, main-thread posting and landing-URL
 * opening. The cookie tests build fresh PersistentCookieStore or Adivery instances on purpose, so
 * what they read back must have been kept in storage rather than in the earlier object.
 */
package com.adivery.sdk

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.content.res.Configuration
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpCookie
import java.net.URI

class CookieAndDeviceTest : AdsHarness() {
    /**
     * Joins all Cookie header values with commas, or gives an empty string when the request had
     * none.
     */
    private fun cookieOf(request: server.StandInServer.Request) = request.headers["Cookie"].orEmpty().joinToString()

    @Test
    fun theServersCookieIsSentBackAndKeptAcrossLaunches() {
        AdRequestScheduler.requestAdAsync(app, adivery, "p", "BANNER", 1).get()
        val cookie = cookieOf(server.requests("/ad").single())
        assertTrue(cookie, cookie.startsWith("adivery_visitor="))
        // A new launch reads the kept cookies back.
        AdRequestScheduler.requestAdAsync(app, Adivery(app, "app-1"), "p", "BANNER", 1).get()
        assertEquals(cookie, cookieOf(server.requests("/ad").last()))
    }

    @Test
    fun aKeptCookieMatchesItsDomainAndPathAndSurvivesSerialization() {
        val store = PersistentCookieStore(app)
        store.add(URI("http://ads.example.com/api"), HttpCookie("id", "42").apply { domain = "example.com"; path = "/api" })
        // The cookie's domain also covers its subdomains, so a host one level down under /api
        // matches.
        assertEquals("42", store.get(URI("http://cdn.example.com/api/ad")).single().value)
        // A host that only ends with the same letters is not a subdomain, and /apis is not under
        // /api, so both miss.
        assertTrue(store.get(URI("http://badexample.com/api")).isEmpty())
        assertTrue(store.get(URI("http://example.com/apis")).isEmpty())
        assertEquals("42", PersistentCookieStore(app).get(URI("http://example.com/api")).single().value)
        // JSON holding only a name is expected to deserialize to null rather than to a partial
        // cookie.
        assertEquals(null, CookieSerializer.fromJson("{\"name\":\"only\"}"))
    }

    @Test
    fun aKeptCookieExpiresOnTimeAfterARelaunch() {
        PersistentCookieStore(app).add(URI("http://example.com/"), HttpCookie("short", "1").apply { maxAge = 1; path = "/" })
        // Sleeps past the one-second max age before a fresh store reads the cookie.
        Thread.sleep(1100)
        assertTrue(PersistentCookieStore(app).get(URI("http://example.com/")).isEmpty())
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun dpBecomePixelsByDensityAndLayoutConstantsStay() {
        // xxhdpi is a density of 3, so 10dp is 30px, while a negative layout constant such as
        // WRAP_CONTENT passes unchanged.
        assertEquals(30f, DeviceUtils.dpToPx(10, app))
        assertEquals(-2f, DeviceUtils.dpToPx(-2, app))
    }

    @Test
    fun anUnknownOrientationDefaultsToPortrait() {
        val undefined = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_UNDEFINED }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, DeviceUtils.getScreenOrientation(app.createConfigurationContext(undefined)))
        val landscape = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, DeviceUtils.getScreenOrientation(app.createConfigurationContext(landscape)))
    }

    @Test
    fun workForTheMainThreadRunsThereInOrder() {
        val ran = mutableListOf<String>()
        val worker = Thread { DeviceUtils.runOnMainThread { ran += Thread.currentThread().name } }
        worker.start()
        worker.join()
        // Posted from another thread, the work waits for the main looper and runs only when that
        // looper is idled.
        assertTrue(ran.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Looper.getMainLooper().thread.name), ran)
        // Already on the main thread, the work runs at once.
        DeviceUtils.runOnMainThread { ran += "inline" }
        assertEquals("inline", ran.last())
    }

    @Test
    fun theLandingOpensWithTheFirstActionThatCan() {
        shadowOf(app).checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://landing.example/game")), browser)
        // The first action names a package that is not installed, so the helper is expected to
        // fall through to the browser URL.
        val actions = JSONArray()
            .put(JSONObject().put("url", "market://details?id=game").put("package", "com.missing.store"))
            .put(JSONObject().put("url", "https://landing.example/game"))
        DeviceUtils.openLandingUrl(app, actions.toString())
        assertEquals("https://landing.example/game", shadowOf(app).nextStartedActivity.dataString)
        assertEquals("ab", DeviceUtils.readStream("ab".byteInputStream()))
    }
}
