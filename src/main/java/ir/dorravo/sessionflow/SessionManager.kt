/*
 * Tracks app sessions from activity resumes and pauses, keeping the activity flow in
 * SharedPreferences so a session can span launches. resumeActivity starts a session when none is
 * active and records each resumed activity. updateActivityDuration adds the elapsed time when an
 * activity pauses. endSession, run once the end is detected, sends the stop event and then clears
 * both memory and storage. Starting a session takes a new id and number and publishes an immediate
 * session-start event; the post office is fetched from its provider only at that point.
 */
package ir.dorravo.sessionflow

import android.content.Context
import com.jakewharton.rxrelay3.PublishRelay
import com.jakewharton.rxrelay3.Relay
import io.reactivex.rxjava3.core.Completable
import ir.dorravo.common.ConfigDefaults
import ir.dorravo.common.RxUtils
import ir.dorravo.events.EventTracker
import ir.dorravo.events.PostOffice
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.SendPriority
import ir.dorravo.messaging.SessionStartEvent
import ir.dorravo.session.SessionActivity
import ir.dorravo.session.SessionException
import ir.dorravo.utils.IdGenerator
import ir.dorravo.utils.KeyValueStore
import ir.dorravo.utils.Time
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import javax.inject.Provider

interface LastSessionHolder {
    val lastSession: Time
}

/**
 * A process-wide flag set on each activity resume. It is volatile so that other threads see the
 * write.
 */
object ActivityState {
    @Volatile
    var isRunning = false
}

/**
 * The session: its flow of activities, kept in [sessionStorage] until the session ends, and the
 * state relay (true on a resume, false on a pause) that schedules or cancels its end.
 */
class SessionManager internal constructor(
    val context: Context,
    val sessionIdProvider: SessionIdProvider,
    val keyValueStore: KeyValueStore,
    val configProvider: ConfigDefaults,
    val appLifecycleListener: AppLifecycleCallbacks,
    private val postOffice: Provider<PostOffice>
) : LastSessionHolder {
    val sessionStorage = SessionStorage(keyValueStore)
    val sessionStateRelay: Relay<Boolean> = PublishRelay.create<Boolean>().toSerialized()
    val sessionEndScheduler = SessionEndScheduler(this)
    /**
     * Restored from storage when the manager is created, then wrapped so that resume, pause and
     * end can change it from different threads.
     */
    val activities: MutableList<SessionActivity> = Collections.synchronizedList(sessionStorage.activities())

    /**
     * Starts at the stored saved-at time, or at now when nothing is stored.
     */
    @Volatile
    var lastSessionTime = sessionStorage.savedAt() ?: RxUtils.now()
    override val lastSession get() = lastSessionTime

    /** A session stays active from its start until its end is detected, across launches too. */
    @Volatile
    var isSessionActive = sessionStorage.savedAt() != null
        private set

    fun startNewSession() {
        // The new id and number come first, so the saved state and the start event both carry the
        // new session.
        sessionIdProvider.newSession()
        activities.clear()
        isSessionActive = true
        SaveSessionCallable(this).call()
        postOffice.get().publishEvent(
            SessionStartEvent(
                EventType.SESSION_START, IdGenerator.generateId(12), sessionIdProvider.sessionId,
                sessionIdProvider.sessionNumber, RxUtils.now(), SendPriority.IMMEDIATE
            )
        )
    }

    internal fun resumeActivity(name: String) {
        sessionStateRelay.accept(true)
        ActivityState.isRunning = true
        // Only the first resume after an end starts a session; later resumes join it.
        if (!isSessionActive) startNewSession()
        activities.add(SessionActivity(name, RxUtils.now()))
        SaveSessionCallable(this).call()
    }

    /** Adds the time since its resume to the paused activity, the last one of the flow. */
    fun updateActivityDuration(name: String): Completable = Completable.fromAction {
        // For example, an activity resumed at 10000 ms and paused at 13500 ms gains 3500 ms. A
        // pause whose name differs from the last resumed activity fails the Completable with
        // SessionException, and the save chained after it is not run.
        val last = activities.lastOrNull()
        if (last?.name != name) throw SessionException("The paused activity is not the last one resumed", "Activity" to name)
        last.duration += RxUtils.now().toMillis() - last.startTime.toMillis()
    }.andThen(Completable.fromCallable(SaveSessionCallable(this)))

    internal fun endSession(eventTracker: EventTracker) {
        // A copy of the flow is passed before the list is cleared, so the stop event keeps the
        // activities.
        eventTracker.trackSessionStop(activities.toList(), lastSessionTime)
        isSessionActive = false
        activities.clear()
        // Clearing storage removes saved_at, so the next launch starts with no active session.
        sessionStorage.clear()
    }
}

/** Keeps the session flow and its saved-at time across launches. */
class SessionStorage internal constructor(private val store: KeyValueStore) {
    /**
     * Copies the list under its own lock, as a synchronized list requires for iteration. It then
     * writes the flow as JSON such as [{"name":"MainActivity","start":10000,"duration":3500}].
     */
    fun save(spans: List<SessionActivity>, savedAt: Time) {
        val flow = JSONArray()
        synchronized(spans) { spans.toList() }.forEach {
            flow.put(JSONObject().put("name", it.name).put("start", it.startTime.toMillis()).put("duration", it.duration))
        }
        store.put(STORE, "flow", flow.toString())
        store.put(STORE, "saved_at", savedAt.toMillis())
    }

    internal fun activities(): MutableList<SessionActivity> {
        // A missing flow reads as an empty list. The result is a mutable ArrayList, which the
        // manager wraps.
        val flow = JSONArray(store.get(STORE, "flow") as String? ?: "[]")
        return (0 until flow.length()).map { flow.getJSONObject(it) }
            .mapTo(ArrayList()) { SessionActivity(it.getString("name"), Time(it.getLong("start")), it.getLong("duration")) }
    }

    /**
     * Null when nothing has been saved yet, or after clear.
     */
    internal fun savedAt() = (store.get(STORE, "saved_at") as Long?)?.let { Time(it) }

    internal fun clear() {
        store.put(STORE, "flow", null)
        store.put(STORE, "saved_at", null)
    }

    private companion object {
        const val STORE = "session"
    }
}
