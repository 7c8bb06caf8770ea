/*
 * Checks what starting the SDK leaves behind: the crash handler, logger settings, config merging
 * and persistence, session numbering and the user id. Tests seed KeyValueStore or the server
 * config before start, because the launch reads them, and then inspect the component or the posted
 * events.
 */
package ir.dorravo

import android.content.Context
import android.content.ContextWrapper
import ir.dorravo.h0.ContextModule
import ir.dorravo.h0.DaggerMetrixComponent
import ir.dorravo.internal.MetrixInitializer
import ir.dorravo.n0.CrashHandler
import ir.dorravo.utils.KeyValueStore
import ir.dorravo.utils.log.LogLevel
import ir.dorravo.utils.log.Logger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalyticsStartTest : AnalyticsHarness() {
    @Test
    fun providerStartsTheSdk() {
        start()
        // The SDK's crash handler replaces the default one, a console handler joins the captured
        // one, and the level filter is TRACE.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        assertTrue(Logger.handlers.any { it is ir.dorravo.n0.g0.ConsoleLogHandler })
        assertEquals(LogLevel.TRACE, Logger.levelFilter)
        assertTrue(component.relays.get().preInitRelay.blockingFirst())
    }

    @Test
    fun aFailedStartIsLoggedNotThrown() {
        // An application context that is no Application: registering the lifecycle callbacks fails.
        val context = object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
        }
        MetrixInitializer().initialize(context)
        // initialize returns normally; the ClassCastException only has to show up in the log at
        // error level.
        await("the error logged") { logs.any { it.level == LogLevel.ERROR && it.throwable is ClassCastException } }
    }

    @Test
    fun configKeepsDefaultsForKeysTheServerLeavesOut() {
        start(JSONObject().put("maxEventAttributesCount", 3).put("sessionEndThreshold", 1500))
        val config = component.configProvider.get().config
        // Keys the server sent win, here 3 attributes and 1500 ms. The rest keep their defaults,
        // and the crash DSN is built from the server address.
        assertEquals(3, config.maxEventAttributesCount)
        assertEquals(1500L, config.sessionEndThreshold.toMillis())
        assertEquals(512, config.maxEventAttributesLength)
        assertEquals(512000L, config.maxParcelSize)
        assertEquals("${server.url}/sentry", config.sentryDSN)

        // The next launch starts with the kept config, before the server answers.
        server.stop()
        // A new component on the same context reads the stored config while the server is stopped.
        val next = DaggerMetrixComponent(ContextModule(app)).configProvider.get()
        next.start()
        assertEquals(3, next.config.maxEventAttributesCount)
    }

    @Test
    fun firstLaunchStartsSessionOneAndKeepsTheServersUserId() {
        start()
        postAll()
        val sessionStart = posted("sessionStart").single()
        // A first launch posts session number 1 with the manager's session id, and stores 1 as the
        // previous number.
        assertEquals(1, sessionStart.getInt("sessionNum"))
        assertEquals(component.sessionManager().sessionIdProvider.sessionId, sessionStart.getString("sessionId"))
        assertEquals(1L, KeyValueStore(app).get("long_store", "previous_session_num"))
        assertEquals(server.userId, component.userApi().getUserId())
        assertTrue(component.userApi().userIdHolder.userIdRelay.blockingFirst())
    }

    @Test
    fun aLaunchAfterAnEndedSessionContinuesItsNumbering() {
        val store = KeyValueStore(app)
        store.put("store", "session_id", "earlier")
        store.put("long_store", "previous_session_num", 41L)
        start()
        postAll()
        // A stored session id plus a stored number of 41 yields session 42.
        assertEquals(42, posted("sessionStart").single().getInt("sessionNum"))
    }

    @Test
    fun legacyUserIdIsMigrated() {
        KeyValueStore(app).put("store", "metrix_user_id", "legacy-7")
        // Event posts fail here, yet the id stored under the older key is still taken over and the
        // user id relay reports true.
        server.failEvents = true
        start()
        assertEquals("legacy-7", component.userApi().getUserId())
        assertTrue(component.userApi().userIdHolder.userIdRelay.blockingFirst())
    }
}
