/*
 * Runs the analytics library under Robolectric against the local AnalyticsServer. It configures
 * the server's answers, starts the library through its content provider, and tracks custom events,
 * a push token and a deeplink. It then plays a short activity session and runs queued work until
 * the event store has drained, printing what the server received. The server url property is set
 * before the provider starts, and tracking waits until the post-init relay emits true.
 */
import android.app.Activity
import android.app.Application
import androidx.work.WorkManager
import ir.dorravo.core.MetrixHolder
import ir.dorravo.h0.DaggerMetrixComponent
import ir.dorravo.internal.MetrixInitializer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import server.AnalyticsServer
import java.util.concurrent.TimeUnit

class GameActivity : Activity()

/** Plays the Android app that hosts the analytics part, against the analytics server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsExample {
    @Test
    fun run() {
        // Sends Android log output to standard out so the library's logs show in the test output.
        ShadowLog.stream = System.out
        val server = AnalyticsServer()
        server.start()
        // Sets a limit of 2 attributes per event and a session end threshold of 3000.
        server.config = JSONObject().put("maxEventAttributesCount", 2).put("sessionEndThreshold", 3000)
        server.deeplink = "game://welcome-bonus"
        System.setProperty("ir.dorravo.server.url", server.url)
        val app: Application = RuntimeEnvironment.getApplication()

        // The host starts the content provider with the app.
        Robolectric.setupContentProvider(MetrixInitializer::class.java)
        val component = MetrixHolder.component as DaggerMetrixComponent
        // Blocks until the relay emits true; any false emissions are dropped by the filter.
        component.relays.get().postInitRelay.filter { it }.blockingFirst()
        component.configProvider.get().fetch()

        val tracker = component.eventTracker.get()
        tracker.trackCustomEvent("level_up", mapOf("level" to "7"))
        tracker.trackCustomEvent("purchase", mapOf("item" to "sword", "price" to "120"))
        // Carries three attributes, one more than the configured maxEventAttributesCount of 2.
        tracker.trackCustomEvent("too_many_attributes", mapOf("a" to "1", "b" to "2", "c" to "3"))
        tracker.setPushToken("fcm-token-from-the-app")
        tracker.trackDeeplink("campaign-token-42")

        // The user plays, then leaves the app; the session ends once the threshold has passed.
        val game = Robolectric.buildActivity(GameActivity::class.java).setup()
        Thread.sleep(500)
        game.pause()
        val work = WorkManager.getInstance(app)
        // Polls until the session end detector work has been enqueued after the pause; there is no
        // time limit.
        while ("metrix_session_end_detector" !in work.pendingWork()) Thread.sleep(20)
        println("session end pending: ${work.pendingWork()}")
        // 3000 is the sessionEndThreshold configured on the server.
        work.runDueWork(3000)

        work.runDueWork(TimeUnit.DAYS.toMillis(1))
        val store = component.postOfficeProvider.get().eventStore
        // Polls every 50 ms until every stored event has been sent; there is no time limit.
        while (store.size() > 0) Thread.sleep(50)
        println("The server received:")
        server.postedEvents().forEach { println("  $it") }
        println("user id kept from the server: ${component.userApi().getUserId()}")
        println("attribution requests: ${server.requests("/attribution").map { it.body }}")
        server.stop()
    }
}
