/*
 * Tests the event store and the worker that posts it: the enabled switch, per-type pending limits,
 * when a post fires, parcel-size cuts and retries. Most tests call postAll right after start so
 * the launch's own events are gone and the store counts only what the test adds. runPoster builds
 * the worker directly and blocks for its result.
 */
package ir.dorravo

import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import ir.dorravo.messaging.EventsPosterTask
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class PostOfficeTest : AnalyticsHarness() {
    private val store get() = component.postOfficeProvider.get().eventStore
    private val work get() = WorkManager.getInstance(app)

    private fun runPoster() =
        EventsPosterTask(app, WorkerParameters(UUID.randomUUID(), emptySet(), 0)).createWork().blockingGet()

    @Test
    fun aDisabledSdkKeepsNoEvents() {
        start(JSONObject().put("sdkEnabled", false))
        postAll()
        // With sdkEnabled false, tracked events are not stored.
        tracker.trackCustomEvent("ignored", null)
        assertEquals(0, store.size())
    }

    @Test
    fun eventsOverTheTypesPendingLimitAreDropped() {
        start(JSONObject().put("maxPendingEventsForTypeCustom", 2))
        postAll()
        repeat(3) { tracker.trackCustomEvent("e$it", null) }
        tracker.setPushToken("still-room-for-other-types")
        // Two custom events are kept and the third is dropped at the limit of 2. The push token
        // message has another type and is stored, giving 3 in all.
        assertEquals(3, store.size())
    }

    @Test
    fun whenEventsWaitForTheThrottleOrTheTriggerCount() {
        start(JSONObject().put("eventsPostTriggerCount", 2))
        postAll()
        val postsBefore = server.requests("/events").size
        tracker.trackCustomEvent("first", null)
        assertTrue("metrix_events_poster" in work.pendingWork())
        // One event only schedules the poster work, and 300 ms later nothing has been posted.
        Thread.sleep(300)
        assertEquals(postsBefore, server.requests("/events").size)
        tracker.trackCustomEvent("second", null)
        // The second event reaches the trigger count of 2, and both are posted.
        await("a post at the trigger count") { store.size() == 0 }
        assertEquals(listOf("first", "second"), posted("custom").map { it.getString("name") })
    }

    @Test
    fun postsAreCutAtTheMaxParcelSize() {
        start(JSONObject().put("maxParcelSize", 700))
        postAll()
        repeat(4) { tracker.trackCustomEvent("event_$it", mapOf("padding" to "x".repeat(100))) }
        val postsBefore = server.requests("/events").size
        assertTrue(runPoster() is ListenableWorker.Result.Success)
        val posts = server.requests("/events").drop(postsBefore).map { JSONObject(it.body).getJSONArray("events").length() }
        // Under the 700 cap, one run sends the four padded events as two posts of two events each,
        // and the store empties.
        assertEquals(listOf(2, 2), posts)
        assertEquals(0, store.size())
    }

    @Test
    fun aFailedPostRetriesAndKeepsTheEvents() {
        start()
        postAll()
        server.failEvents = true
        tracker.trackCustomEvent("kept", null)
        // A failing server yields Retry and keeps the event until a later run succeeds.
        assertTrue(runPoster() is ListenableWorker.Result.Retry)
        assertEquals(1, store.size())
        server.failEvents = false
        assertTrue(runPoster() is ListenableWorker.Result.Success)
        assertEquals(listOf("kept"), posted("custom").map { it.getString("name") })
        assertEquals(0, store.size())
    }
}
