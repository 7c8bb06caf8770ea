/*
 * Follows sessions as activities resume and pause: the activity flow, durations, the scheduled
 * end, the session stop event, and session numbering from stored values. show and pause drive
 * Robolectric activities and wait for the session manager to catch up. The end is triggered by
 * running the detector work by hand with runDueWork. MainActivity and ShopActivity give the flow
 * distinct simple names.
 */
package ir.dorravo

import android.app.Activity
import androidx.work.WorkManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import ir.dorravo.utils.KeyValueStore
import ir.dorravo.utils.log.LogLevel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CountDownLatch

class MainActivity : Activity()

class ShopActivity : Activity()

class SessionFlowTest : AnalyticsHarness() {
    private val sessions get() = component.sessionManager()
    private val work get() = WorkManager.getInstance(app)
    /**
     * Name of the work that ends a session after a pause. Its presence in pendingWork shows that
     * an end is scheduled.
     */
    private val detector = "metrix_session_end_detector"

    private fun <T : Activity> show(activity: Class<T>): ActivityController<T> {
        val controller = Robolectric.buildActivity(activity).setup()
        // Waits until the resumed activity is last in the flow, then stays 30 ms so its duration
        // at pause is at least 30.
        await("${activity.simpleName} in the flow") { sessions.activities.lastOrNull()?.name == activity.simpleName }
        Thread.sleep(30)
        return controller
    }

    private fun pause(controller: ActivityController<*>) {
        controller.pause()
        // Waits for the end detector to be queued.
        await("the session end scheduled") { detector in work.pendingWork() }
    }

    @Test
    fun aResumedActivityJoinsTheSessionFlow() {
        start()
        show(MainActivity::class.java)
        assertTrue(sessions.isSessionActive)
        assertEquals(listOf("MainActivity"), sessions.activities.map { it.name })
    }

    @Test
    fun aPauseAddsTheDurationAndSchedulesTheEnd() {
        start()
        val before = sessions.lastSessionTime
        pause(show(MainActivity::class.java))
        // The pause adds the time shown, at least the 30 ms from show, and moves the last session
        // time forward.
        assertTrue(sessions.activities.single().duration >= 30)
        assertTrue(sessions.lastSessionTime.toMillis() > before.toMillis())
        // The flow is kept, so a later launch can still end this session.
        assertEquals(sessions.activities, sessions.sessionStorage.activities())
    }

    @Test
    fun theSessionEndsAfterTheThresholdWithItsFlowAndDuration() {
        start(JSONObject().put("sessionEndThreshold", 2000))
        postAll()
        val main = show(MainActivity::class.java)
        main.pause()
        val shop = show(ShopActivity::class.java)
        pause(shop)
        val duration = sessions.activities.sumOf { it.duration }
        // With a 2000 ms threshold, work due within 1000 ms runs nothing, while work due within
        // 2000 ms runs the detector once.
        assertEquals(0, work.runDueWork(1000))
        assertEquals(1, work.runDueWork(2000))
        await("the session stop posted") { posted("sessionStop").isNotEmpty() }
        val stop = posted("sessionStop").single()
        assertEquals(listOf("MainActivity", "ShopActivity"), stop.getJSONArray("flow").let { f -> (0 until f.length()).map { f.getString(it) } })
        assertEquals(duration, stop.getLong("duration"))
        // Two activities, each shown for at least 30 ms, add up to 60 or more.
        assertTrue(duration >= 60)
        assertEquals(1, stop.getInt("sessionNum"))
        assertFalse(sessions.isSessionActive)
        // After the stop the session is inactive and the flow is cleared.
        assertTrue(sessions.activities.isEmpty())
    }

    @Test
    fun anActivityShownWhileTheStartRunsEndsUpInTheSessionStop() {
        // The advertising-id lookup holds the background start until the launcher has come and gone.
        val lookup = CountDownLatch(1)
        val noPlayServices = AdvertisingIdClient.answer
        // The lookup blocks on the latch, then behaves as the earlier answer did.
        AdvertisingIdClient.answer = { lookup.await(); noPlayServices() }
        start(JSONObject().put("sessionEndThreshold", 2000)) {
            // Runs while the start is held: MainActivity resumes and pauses before the latch
            // releases the lookup.
            Robolectric.buildActivity(MainActivity::class.java).setup().pause()
            lookup.countDown()
        }
        pause(show(ShopActivity::class.java))
        assertEquals(1, work.runDueWork(2000))
        await("the session stop posted") { posted("sessionStop").isNotEmpty() }
        val flow = posted("sessionStop").single().getJSONArray("flow")
        assertEquals(listOf("MainActivity", "ShopActivity"), (0 until flow.length()).map { flow.getString(it) })
        // The early activity must not cause any session error in the log.
        assertTrue(logs.none { it.tags == listOf("Session") && it.level == LogLevel.ERROR })
    }

    @Test
    fun aResumeBeforeTheThresholdCancelsTheEnd() {
        start()
        pause(show(MainActivity::class.java))
        show(ShopActivity::class.java)
        // Resuming another activity removes the pending end.
        await("the end cancelled") { detector !in work.pendingWork() }
        assertTrue(sessions.isSessionActive)
    }

    @Test
    fun aMissingStoredNumberLeavesTheSessionNumber() {
        KeyValueStore(app).put("store", "session_id", "earlier")
        start()
        postAll()
        // A stored session id with no stored number still gives session 1.
        assertEquals(1, posted("sessionStart").single().getInt("sessionNum"))
    }

    @Test
    fun aStoredNumberOfAnotherTypeLeavesTheSessionNumber() {
        KeyValueStore(app).put("store", "session_id", "earlier")
        KeyValueStore(app).put("long_store", "previous_session_num", "41")
        start()
        postAll()
        // A string stored where a long number is read is ignored, so the session number stays 1.
        assertEquals(1, posted("sessionStart").single().getInt("sessionNum"))
    }
}
