/*
 * Converts SessionStartEvent objects to and from JSON objects with Moshi, using field adapters
 * fetched once from the supplied Moshi. fromJson collects each known name into a nullable local
 * and ignores unknown names. It builds the event only after the object is closed. toJson writes
 * all six names in a fixed order, and the property time travels under the JSON name "timestamp".
 */
package ir.dorravo.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import ir.dorravo.utils.Time

internal class SessionStartEventJsonAdapter(moshi: Moshi) : JsonAdapter<SessionStartEvent>() {
    /**
     * The index order drives the when branches in fromJson, from "type" at 0 to "sendPriority" at
     * 5, so this list and the branch numbers must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "id",
            "sessionId", "sessionNum", "timestamp", "sendPriority")

    private val eventTypeAdapter: JsonAdapter<EventType> = moshi.adapter(EventType::class.java,
            emptySet(), "type")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "id")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "sessionNum")

    private val timeAdapter: JsonAdapter<Time> = moshi.adapter(Time::class.java,
            emptySet(), "time")

    private val sendPriorityAdapter: JsonAdapter<SendPriority> = moshi.adapter(SendPriority::class.java,
            emptySet(), "sendPriority")

    /**
     * A JSON null for any field throws at once, while an absent field other than "type" throws
     * only after endObject. A repeated name keeps its last value.
     */
    override fun fromJson(reader: JsonReader): SessionStartEvent {
        reader.beginObject()
        var type: EventType? = null
        var id: String? = null
        var sessionId: String? = null
        var sessionNum: Int? = null
        var time: Time? = null
        var sendPriority: SendPriority? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> type = eventTypeAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'type' was null at ${reader.path}")
                1 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'id' was null at ${reader.path}")
                2 -> sessionId = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'sessionId' was null at ${reader.path}")
                3 -> sessionNum = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'sessionNum' was null at ${reader.path}")
                4 -> time = timeAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'time' was null at ${reader.path}")
                5 -> sendPriority = sendPriorityAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null " +
                            "value 'sendPriority' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the name and then its value leaves the reader at the next name, so
                    // unrecognized fields are dropped.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The event is built with EventType.SESSION_START as a placeholder because "type" may be
        // absent; all other properties are required.
        val result = SessionStartEvent(
                type = EventType.SESSION_START,
                id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
                sessionId = sessionId
                    ?: throw JsonDataException("Required property 'sessionId' missing at ${reader.path}"),
                sessionNum = sessionNum
                    ?: throw JsonDataException("Required property 'sessionNum' missing at ${reader.path}"),
                time = time ?: throw JsonDataException("Required property 'time' missing at ${reader.path}"),
                sendPriority = sendPriority ?: throw JsonDataException("Required property 'sendPriority' " +
                        "missing at ${reader.path}")
        )
        // A type read from the payload wins over the placeholder: no "type" key gives
        // SESSION_START, while a "type" that reads as REVENUE produces a SessionStartEvent with
        // type REVENUE.
        return result.copy(type = type ?: result.type)
    }

    /**
     * This throws on null rather than writing a JSON null, so wrap the adapter with nullSafe for
     * nullable values. All six properties, including type, are always written.
     */
    override fun toJson(writer: JsonWriter, value: SessionStartEvent?) {
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("type")
        eventTypeAdapter.toJson(writer, value.type)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("sessionId")
        stringAdapter.toJson(writer, value.sessionId)
        writer.name("sessionNum")
        intAdapter.toJson(writer, value.sessionNum)
        // The time property is written as "timestamp", the same name fromJson maps back to time.
        writer.name("timestamp")
        timeAdapter.toJson(writer, value.time)
        writer.name("sendPriority")
        sendPriorityAdapter.toJson(writer, value.sendPriority)
        writer.endObject()
    }

    /**
     * This is the label returned when the adapter is printed.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(SessionStartEvent)"
    }
}
