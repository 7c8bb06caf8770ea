/*
 * Accepts analytics events, stores the ones it keeps as parcel events and schedules one named
 * WorkManager job to post them. An event is dropped when the SDK is disabled or too many of its
 * type are already waiting. Otherwise PostOffice converts it to its parcel form and adds it to
 * EventStore. EventStore loads its map lazily from the key-value store and writes every add and
 * remove back to it. Each posting request uses the same unique work name. An urgent event or a
 * full store replaces the waiting job with an undelayed one; otherwise a job already queued is
 * kept.
 */
package ir.dorravo.events

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.squareup.moshi.Moshi
import ir.dorravo.UserApi
import ir.dorravo.UserConfiguration
import ir.dorravo.common.ConfigDefaults
import ir.dorravo.messaging.CustomEvent
import ir.dorravo.messaging.CustomParcelEvent
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.EventsPosterTask
import ir.dorravo.messaging.ParcelRevenue
import ir.dorravo.messaging.Revenue
import ir.dorravo.messaging.SendPriority
import ir.dorravo.messaging.SessionStartEvent
import ir.dorravo.messaging.SessionStartParcelEvent
import ir.dorravo.messaging.SessionStopEvent
import ir.dorravo.messaging.SessionStopParcelEvent
import ir.dorravo.messaging.SystemEvent
import ir.dorravo.messaging.SystemParcelEvent
import ir.dorravo.utils.KeyValueStore
import ir.dorravo.utils.log.Logger
import java.util.concurrent.TimeUnit
import javax.inject.Provider

/**
 * Takes each event, keeps it in [eventStore] as its ParcelEvent and has EventsPosterTask post the
 * store: at once for an IMMEDIATE event or a full store, else after the throttle time.
 */
class PostOffice internal constructor(
    private val context: Context,
    internal val serverConfig: ConfigDefaults,
    moshiBuilder: Provider<Moshi.Builder>,
    internal val userApi: UserApi,
    internal val userConfiguration: UserConfiguration,
    store: KeyValueStore
) {
    /**
     * Built on first use from the injected builder. EventStore reaches it through a lambda, so
     * nothing is built until the store first loads or writes.
     */
    internal val moshi: Moshi by lazy { moshiBuilder.get().build() }
    val eventStore = EventStore(store) { moshi }

    fun publishEvent(event: Event) {
        val config = serverConfig.config
        if (!config.sdkEnabled) {
            Logger.warn("Event", "The SDK is disabled; the event is dropped", "type" to event.type)
            return
        }
        // Each event type has its own cap on pending events. The when has no else branch, so a new
        // EventType value needs a cap here before this compiles.
        val limit = when (event.type) {
            EventType.SESSION_START -> config.maxPendingSessionStart
            EventType.SESSION_STOP -> config.maxPendingSessionStop
            EventType.CUSTOM -> config.maxPendingCustom
            EventType.REVENUE -> config.maxPendingRevenue
            EventType.METRIX_MESSAGE -> config.maxPendingMetrixMessage
        }
        // Only stored events of the same type are counted. With a cap of 100 and 100 custom events
        // waiting, the 101st custom event is dropped while other types can still be added.
        if (eventStore.count(event.type) >= limit) {
            Logger.warn("Event", "Too many pending events of this type; the event is dropped", "type" to event.type)
            return
        }
        // Stored before the job is scheduled, so the job finds it. The store also persists it, so
        // it survives if the process dies before the post.
        eventStore.add(toParcelEvent(event))
        // Posting is urgent for an IMMEDIATE event, such as a session start, or once the store
        // holds eventsPostTriggerCount events of all types together. For example, with a trigger
        // of 10 the tenth waiting event is posted at once.
        val now = event.priority == SendPriority.IMMEDIATE || eventStore.size() >= config.eventsPostTriggerCount
        val request = OneTimeWorkRequest.Builder(EventsPosterTask::class.java).addTag("metrix")
        // A non-urgent post waits the throttle time, so events arriving meanwhile go out in the
        // same batch.
        if (!now) request.setInitialDelay(config.eventsPostThrottleTime.toMillis(), TimeUnit.MILLISECONDS)
        // REPLACE swaps a waiting delayed job for this undelayed one. KEEP leaves a job that is
        // already queued alone, so a stream of ordinary events does not keep pushing the post
        // back.
        WorkManager.getInstance(context).beginUniqueWork(
            "metrix_events_poster", if (now) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP, request.build()
        ).enqueue()
    }

    /**
     * Copies each event class into its stored form field by field; SystemEvent carries no session
     * id or number. Any other Event subclass throws here, after the cap check but before anything
     * is stored.
     */
    private fun toParcelEvent(event: Event): ParcelEvent = when (event) {
        is CustomEvent -> CustomParcelEvent(event.type, event.id, event.sessionId, event.sessionNum, event.time, event.name, event.attributes, event.metrics)
        is Revenue -> ParcelRevenue(event.type, event.id, event.sessionId, event.sessionNum, event.time, event.name, event.revenue, event.orderId, event.currency)
        is SessionStartEvent -> SessionStartParcelEvent(event.type, event.id, event.sessionId, event.sessionNum, event.time)
        is SessionStopEvent -> SessionStopParcelEvent(event.type, event.id, event.sessionId, event.sessionNum, event.time, event.screenFlow, event.duration)
        is SystemEvent -> SystemParcelEvent(event.type, event.id, event.time, event.messageName, event.data)
        else -> throw IllegalArgumentException("No parcel form for ${event.javaClass.name}")
    }
}

/** The events waiting to be posted, kept across launches as JSON. */
class EventStore internal constructor(private val store: KeyValueStore, private val moshi: () -> Moshi) {
    /**
     * Read once, on first use, from every entry of the events store. An entry that is not a String
     * or cannot be parsed is logged and skipped, but it stays in the store. Entries are sorted by
     * time and keyed by id in a LinkedHashMap, so iteration runs oldest first; of two entries with
     * one id, the later in time wins.
     */
    private val events by lazy {
        val adapter = moshi().adapter(ParcelEvent::class.java)
        store.all(STORE).values.mapNotNull {
            try {
                adapter.fromJson(it as String)
            } catch (e: Exception) {
                Logger.error("Event", e)
                null
            }
        }.sortedBy { it.time.toMillis() }.associateByTo(LinkedHashMap()) { it.id }
    }

    /**
     * Returns a copy taken under the same lock as the synchronized methods, so a poster can
     * iterate it while events are being added.
     */
    val allEvents: Iterable<ParcelEvent> get() = synchronized(this) { events.values.toList() }

    @Synchronized
    fun add(event: ParcelEvent) {
        // Putting an id that is already present replaces the event but keeps its place in the
        // order. The JSON is written under the same id, so the map and the store stay in step.
        events[event.id] = event
        store.put(STORE, event.id, moshi().adapter(ParcelEvent::class.java).toJson(event))
    }

    @Synchronized
    fun remove(sent: List<ParcelEvent>) = sent.forEach {
        events.remove(it.id)
        store.put(STORE, it.id, null)
    }

    @Synchronized
    fun contains(event: ParcelEvent) = events.containsKey(event.id)

    @Synchronized
    fun count(type: EventType) = events.values.count { it.type == type }

    @Synchronized
    fun size() = events.size

    private companion object {
        const val STORE = "events"
    }
}
