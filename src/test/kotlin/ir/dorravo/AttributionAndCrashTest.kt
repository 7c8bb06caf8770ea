/*
 * Covers the advertising-id lookup, deeplinks, install attribution and crash reporting.
 * AdvertisingIdClient.answer decides what the lookup returns. The @After step restores an answer
 * that throws the Play-services-missing error, which the no-Play-services test relies on, and
 * clears any RxJava scheduling hook. Most checks wait on logs, started activities or server
 * requests, because that work runs on background threads.
 */
package ir.dorravo

import android.content.Intent
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import ir.dorravo.core.MetrixHolder
import ir.dorravo.h0.DaggerMetrixComponent
import ir.dorravo.internal.MetrixInitializer
import ir.dorravo.n0.AdvertisingIdInfo
import ir.dorravo.utils.log.LogLevel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AttributionAndCrashTest : AnalyticsHarness() {
    @After
    fun resetStandIns() {
        AdvertisingIdClient.answer = { throw com.google.android.gms.common.GooglePlayServicesNotAvailableException(1) }
        RxJavaPlugins.reset()
    }

    @Test
    fun advertisingIdIsReadOffTheMainThread() {
        AdvertisingIdClient.answer = { AdvertisingIdClient.Info("ad-1", true) }
        start()
        // The answer's id and flag come through as the provider's adInfo once start has returned.
        assertEquals(AdvertisingIdInfo("ad-1", true), component.advertisingIdProvider.get().adInfo)
    }

    @Test
    fun withoutPlayServicesTheAdvertisingIdStaysUnsetAndIsLogged() {
        start()
        assertNull(component.advertisingIdProvider.get().adInfo)
        // The thrown error leaves adInfo null and is logged at error level.
        await("the error logged") { logs.any { it.level == LogLevel.ERROR && it.message == "Error trying to retrieve advertisement id." } }
    }

    @Test
    fun onTheMainThreadTheAdvertisingIdIsNotRead() {
        AdvertisingIdClient.answer = { AdvertisingIdClient.Info("ad-1", false) }
        // While the provider starts, what the main thread hands to a background thread runs at once
        // on the main thread instead (what that work hands on in turn goes as usual).
        var inline = true
        // Only a task scheduled from the main thread while inline is set runs at once. Tasks it
        // schedules in turn, and tasks from other threads, pass through unchanged. Returning an
        // empty Runnable keeps the scheduler from running the inlined task a second time.
        RxJavaPlugins.setScheduleHandler { task ->
            if (!inline || Looper.myLooper() != Looper.getMainLooper()) return@setScheduleHandler task
            inline = false
            task.run()
            inline = true
            Runnable {}
        }
        Robolectric.setupContentProvider(MetrixInitializer::class.java)
        // The hook is reset right after provider setup, so only scheduling during the start is
        // intercepted.
        RxJavaPlugins.reset()
        component = MetrixHolder.component as DaggerMetrixComponent
        assertTrue(component.relays.get().postInitRelay.blockingFirst())
        await("the warning logged") { logs.any { it.message == "Attempted to retrieve Advertising Id in main thread" } }
        // On the main thread the lookup is refused: a warning is logged and adInfo stays null.
        assertNull(component.advertisingIdProvider.get().adInfo)
    }

    @Test
    fun aDeeplinkIsOpenedInTheAppAndReported() {
        start()
        // Pushing a link into the throttler's relay opens it as an ACTION_VIEW activity. Later it
        // is posted as a message whose token is the link.
        component.attributionHandler().deeplinkThrottler.relay.accept("game://promo/42")
        await("the deeplink opened") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("game://promo/42", intent.dataString)
        postAll()
        assertEquals("game://promo/42", posted("metrixMessage").single().getJSONObject("data").getString("metrix_token"))
    }

    @Test
    fun aFreshInstallIsAttributedOnceWithItsUserId() {
        server.deeplink = "game://welcome"
        AdvertisingIdClient.answer = { AdvertisingIdClient.Info("ad-9", false) }
        start()
        postAll()
        await("attribution done") { component.attributionHandler().isAttributionDone }
        // The single attribution request carries the server's user id and the advertising id from
        // the answer.
        val request = JSONObject(server.requests("/attribution").single().body)
        assertEquals(server.userId, request.getString("userId"))
        assertEquals("ad-9", request.getString("adId"))
        await("the deeplink opened") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("game://welcome", shadowOf(app).nextStartedActivity.dataString)
        // Another true on the user id relay must not repeat attribution. The sleep gives a second
        // request time to appear.
        component.userApi().userIdHolder.userIdRelay.accept(true)
        Thread.sleep(200)
        assertEquals(1, server.requests("/attribution").size)
    }

    @Test
    fun anUpdatedInstallIsNotAttributed() {
        // Setting a last update time marks the package as updated, so start logs that the install
        // is not fresh and sends no attribution request.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 1000
        start()
        postAll()
        await("the info logged") { logs.any { it.message?.startsWith("This is not considered as a fresh installation") == true } }
        assertTrue(server.requests("/attribution").isEmpty())
    }

    @Test
    fun aCrashIsReportedThenHandedToThePreviousHandler() {
        var handed: Throwable? = null
        // Set before start so the crash handler the SDK installs wraps this one.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handed = error }
        start()
        val crash = RuntimeException("outer", IllegalStateException("inner"))
        // Calls the installed handler directly. It must send the report and then pass the same
        // throwable on.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, handed)
        // Read without waiting, because the report is already sent by the time uncaughtException
        // returns.
        val report = JSONObject(server.requests("/sentry").single().body)
        assertEquals(crash.toString(), report.getString("message"))
        val exceptions = report.getJSONArray("sentry.interfaces.Exception")
        assertEquals("RuntimeException", exceptions.getJSONObject(0).getString("type"))
        // Exceptions are listed with the outer one first and its cause second.
        assertEquals("inner", exceptions.getJSONObject(1).getString("value"))
        assertTrue(exceptions.getJSONObject(0).getJSONObject("stacktrace").getJSONArray("frames").length() > 0)
        assertEquals("Android", report.getJSONObject("contexts").getJSONObject("os").getString("name"))
        assertEquals(app.packageName, report.getJSONObject("tags").getString("app"))
    }
}
