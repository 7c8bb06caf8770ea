/*
 * Converts SessionStopParcelEvent to and from JSON by hand, handing each field to a Moshi adapter
 * built once in the constructor. fromJson reads keys in any order into nullable locals, rejects
 * explicit nulls on non-null fields and skips unknown keys. It checks required fields only after
 * the whole object is consumed. toJson writes all seven keys in a fixed order using the same
 * adapters, so the key strings here must match the @Json names on the data class.
 */
package ir.dorravo.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import ir.dorravo.utils.Time

internal class SessionStopParcelEventJsonAdapter(moshi: Moshi) : JsonAdapter<SessionStopParcelEvent>() {
    /**
     * Key table for selectName: positions 0 to 6 are the branch numbers in fromJson, so reordering
     * or inserting a key here shifts which field each branch fills.
     */
    private val options = JsonReader.Options.of("type", "id", "sessionId", "sessionNum", "timestamp", "flow", "duration")

    private val eventTypeAdapter = moshi.adapter<EventType>(EventType::class.java, emptySet(), "type")

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "id")

    private val intAdapter = moshi.adapter<Int>(Int::class.javaPrimitiveType, emptySet(), "sessionNum")

    private val timeAdapter = moshi.adapter<Time>(Time::class.java, emptySet(), "time")

    private val nullableListOfStringAdapter = moshi.adapter<List<String>?>(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "screenFlow"
    )

    private val longAdapter = moshi.adapter<Long>(Long::class.javaPrimitiveType, emptySet(), "duration")

    override fun fromJson(reader: JsonReader): SessionStopParcelEvent {
        // Each field starts as null, so after the loop null means the key never appeared; a
        // repeated key overwrites the earlier value.
        var type: EventType? = null
        var id: String? = null
        var sessionId: String? = null
        var sessionNum: Int? = null
        var time: Time? = null
        var screenFlow: List<String>? = null
        var duration: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    type = eventTypeAdapter.fromJson(reader)
                    // An explicit JSON null is rejected here, even though an absent "type" later
                    // falls back to SESSION_STOP.
                    if (type == null) {
                        throw JsonDataException("Non-null value 'type' was null at " + reader.path)
                    }
                }
                1 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw JsonDataException("Non-null value 'id' was null at " + reader.path)
                    }
                }
                2 -> {
                    sessionId = stringAdapter.fromJson(reader)
                    if (sessionId == null) {
                        throw JsonDataException("Non-null value 'sessionId' was null at " + reader.path)
                    }
                }
                3 -> {
                    sessionNum = intAdapter.fromJson(reader)
                    if (sessionNum == null) {
                        throw JsonDataException("Non-null value 'sessionNum' was null at " + reader.path)
                    }
                }
                4 -> {
                    time = timeAdapter.fromJson(reader)
                    if (time == null) {
                        throw JsonDataException("Non-null value 'time' was null at " + reader.path)
                    }
                }
                // screenFlow has no null check: a JSON null and a missing "flow" key both leave it
                // null.
                5 -> {
                    screenFlow = nullableListOfStringAdapter.fromJson(reader)
                }
                6 -> {
                    duration = longAdapter.fromJson(reader)
                    if (duration == null) {
                        throw JsonDataException("Non-null value 'duration' was null at " + reader.path)
                    }
                }
                -1 -> {
                    // selectName returned -1 for a key not in options; skipping both the name and
                    // the value keeps the reader aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required checks run only after endObject because keys may arrive in any order; messages
        // name the Kotlin property, so a missing "timestamp" is reported as 'time'.
        if (id == null) {
            throw JsonDataException("Required property 'id' missing at " + reader.path)
        }

        if (sessionId == null) {
            throw JsonDataException("Required property 'sessionId' missing at " + reader.path)
        }

        if (sessionNum == null) {
            throw JsonDataException("Required property 'sessionNum' missing at " + reader.path)
        }

        if (time == null) {
            throw JsonDataException("Required property 'time' missing at " + reader.path)
        }

        if (duration == null) {
            throw JsonDataException("Required property 'duration' missing at " + reader.path)
        }

        // type is not among the required checks, so when the "type" key is absent the event is
        // built with SESSION_STOP.
        return SessionStopParcelEvent(
            type ?: EventType.SESSION_STOP, id, sessionId, sessionNum, time,
            screenFlow, duration
        )
    }

    override fun toJson(writer: JsonWriter, value: SessionStopParcelEvent?) {
        // A null event throws instead of producing JSON; callers needing null output wrap the
        // adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        eventTypeAdapter.toJson(writer, value.type)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("sessionId")
        stringAdapter.toJson(writer, value.sessionId)
        writer.name("sessionNum")
        intAdapter.toJson(writer, value.sessionNum)
        writer.name("timestamp")
        timeAdapter.toJson(writer, value.time)
        // The "flow" key is written even when screenFlow is null; the list adapter decides what
        // value follows it.
        writer.name("flow")
        nullableListOfStringAdapter.toJson(writer, value.screenFlow)
        writer.name("duration")
        longAdapter.toJson(writer, value.duration)
        writer.endObject()
    }

    override fun toString(): String {
        // 51 is only the builder's starting capacity; the text is the fixed label
        // GeneratedJsonAdapter(SessionStopParcelEvent).
        return buildString(51) {
            append("GeneratedJsonAdapter(").append("SessionStopParcelEvent").append(')')
        }
    }
}
